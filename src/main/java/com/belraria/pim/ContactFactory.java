/*
 * Builds a contact of whatever class the account's contacts sync service provides, then lets that
 * service link the contact to the account using the caller's batch. The failure cases handled
 * here, such as an unknown account, no contacts service, no service class or a failed
 * instantiation, log a warning and return null instead of throwing.
 */
package com.belraria.pim;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountTypeService;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.services.BaseContactSyncService;
import com.belraria.pimsync.services.ContactSyncService;

public abstract class ContactFactory
{
	public static Contact createContact(Batch b, String acctId, ServiceLogger logger) throws ActiveRecordException
	{
		Contact c = null;
		
		// acctId is a string id converted with getIdAsLong before the lookup.
		Account account = ActiveRecord.findById(Account.class, ActiveRecord.getIdAsLong(acctId));
		if (null != account)
		{
            // Looks up the account's CONTACTS service, passing true unchanged.
            AccountTypeService acctTypeService =
                    AccountManager.findAccountService(account, "CONTACTS", true);

            if (null != acctTypeService)
            {
                Class<?> serviceClass = acctTypeService.getServiceClass();

                String dbusAddr = acctTypeService.getDbusAddress();
                
                // Fall back to the generic sync service for CRUD or D-Bus backed accounts
                if (serviceClass == null
                        && (acctTypeService.isCrudService() || (null != dbusAddr && !"".equals(dbusAddr) )) )
                {
                    serviceClass = BaseContactSyncService.class;
                }

                if (serviceClass != null)
                {
                    try
                    {
                        // A new service instance is created on every call through its no-argument
                        // constructor, and the contact class is taken from that service.
                        ContactSyncService service = (ContactSyncService) serviceClass.newInstance();

                        Class<? extends Contact> contactClass = service.getContactClass();

                        Contact newContact = contactClass.newInstance();
                        if (null != newContact)
                        {
                            // Set the contact and associate with the account.
                            c = newContact;
                            // The caller's batch is handed to the service to link the contact to
                            // the account.
                            service.associateAccountWithContact(b, account, c);
                        }
                        else
                        {
                            logger.warning("Instantiation failure for sync account: id=" + acctId);
                        }
                    }
                    catch (InstantiationException e)
                    {
                        logger.warning("", e);
                    }
                    catch (IllegalAccessException e)
                    {
                        logger.warning("", e);
                    }
                }
                else
                {
                    logger.warning("No service class for sync account: id=" + acctId);
                }
            }
            else
            {
                logger.warning("Invalid contacts sync account: id=" + acctId);
            }
		}
		else
		{
			logger.warning("Unable to find account with id=" + acctId);
		}
		
		return c;
	}
	
}
