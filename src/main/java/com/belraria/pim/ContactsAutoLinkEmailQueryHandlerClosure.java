/*
 * Declares an empty package-private class with no members.
 */
package com.belraria.pim;

class ContactsAutoLinkEmailQueryHandlerClosure
{
}
