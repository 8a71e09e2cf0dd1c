/*
 * Stand-in for the accounts store (com.belraria.accounts), which is not in this repository.
 * AccountTypeService: which sync-service class serves a service of an account.
 */
package com.belraria.accounts;

public class AccountTypeService {
	private final Class<?> serviceClass;
	private final boolean crudService;

	AccountTypeService(Class<?> serviceClass, boolean crudService) {
		this.serviceClass = serviceClass;
		this.crudService = crudService;
	}

	public Class<?> getServiceClass() {
		return serviceClass;
	}

	public String getDbusAddress() {
		return null;
	}

	public boolean isCrudService() {
		return crudService;
	}
}
