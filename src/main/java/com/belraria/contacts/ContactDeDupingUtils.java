package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Contact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDeDupingUtils {
    private static final String[][] pickBestFieldStrings = new String[][] {
        {"nickname", "getNickname"},
        {"birthday", "getBirthdayStr"},
        {"anniversary", "getAnniversaryStr"},
        {"spouse", "getSpouse"},
        {"children", "getChildren"},
        {"category", "getCategory"},
      };

    private Set<Map.Entry<String, Method>> pickBestAccessors;

    public ContactDeDupingUtils() {
        Map<String, Method> fieldMap = new HashMap<String, Method>();
        for (String[] entry : pickBestFieldStrings) {
            Method getter;
            try {
                getter = Contact.class.getMethod(entry[1]);
                fieldMap.put(entry[0], getter);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        pickBestAccessors = fieldMap.entrySet();
    }

    public Set<Map.Entry<String, Method>> getPickBestAccessors() {
        return pickBestAccessors;
    }

    /**
     * This function extracts a list of all of the associates of type T from the given dups. For each associate, we hash 
     * the underlying data to try to eliminate duplicates.
     * 
     * When collapsing identical associates, we prefer the associate with longer data. So if we have phone numbers with
     * extensions, we pick the one with the extension.
     */
    public static <T extends ActiveRecordBase> Collection<T> collectAssociates(List<Contact> dups, Class<T> clazz,
            Relationship<Contact> isRelationship, boolean isVipFieldType) throws ActiveRecordException {
        Map<String, T> hashes = new HashMap<String, T>();
        for (Contact dup: dups) {
            String selection = Sql.whereIs(isRelationship, dup.getId());
            if (isVipFieldType) {
                selection += " AND isVIPField";
            }
            List<T> associates = ActiveRecord.find(Sql.all(clazz).where(selection));
            for (T associate : associates) {
                String hash = ContactsAssociateHasher.getHash(associate);
                T prev = hashes.get(hash);
                if (prev == null || ContactsAssociateHasher.getRating(associate) > ContactsAssociateHasher.getRating(prev)) {
                    hashes.put(hash, associate);
                }
            }
        }

        return hashes.values();
    }

    /**
     * Gets a list of values from the provided accessor function, collapsing duplicates.
     */
    public static List<String> collectStrings(List<Contact> dups, Method accessor) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Set<String> strings = new HashSet<String>();
        List<String> list = new ArrayList<String>();
        for (Contact dup: dups) {
            Object value = accessor.invoke(dup);
            if (value != null) {
                strings.add(value.toString());
            }
        }

        for (String string: strings) {
            list.add(string);
        }
        return list;
    }
}
