/*
 * Reads phone numbers from the device contacts provider and turns them into a leading-zero form.
 * getPhoneNumbers returns each number from all phone rows whose digits end in a 10-digit run
 * starting with 9. getContacts lists contacts, with an optional filter on a display-name
 * substring, and pairs each contact with the first of its phones that matches a narrower pattern.
 * Both methods strip every non-digit character before matching.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.entities.DisplayContact;

public class PhoneBookReader {

	private static PhoneBookReader instance = null;

	private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger(
			"PhoneBookService");

	private PhoneBookReader() {

	}

	public static PhoneBookReader getInstance() {
		if (instance == null) {
			instance = new PhoneBookReader();
		}
		return instance;
	}

	public List<String> getPhoneNumbers(Context context) {
		List<String> phones = new ArrayList<String>();
		Cursor cur = null;

		try {
			cur = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					null, null, null);
			// The provider query can return null; the loop then ends at once and the method
			// returns an empty list.
			while (cur != null && cur.moveToNext()) {
				String cnum = cur
						.getString(cur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// Strips formatting. For example, "+98 912-345-6789" becomes "989123456789". The
				// pattern then needs exactly the last ten digits to start with 9, so this gives
				// "9123456789", and the method adds "09123456789".
				cnum = cnum.replaceAll("[^\\d]", "");

				Pattern pat1 = Pattern.compile("9\\d{9}$");
				Matcher m1 = pat1.matcher(cnum);
				if (m1.find()) {
					phones.add("0" + cnum.substring(m1.start()));
				}
			}
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return phones;

	}

	public List<DisplayContact> getContacts(Context context, String queryParam) {
		long st = System.currentTimeMillis();

		Cursor cursor = null;
		// A null query is treated like an empty one: all contacts are returned, with no filter and
		// no sort order.
		if (queryParam == null) {
			queryParam = "";
		}
		if (queryParam.length() > 0) {
			// Wraps the query text in % so it matches anywhere in the name, and sorts by name
			// ascending. The text is bound as a selection argument rather than spliced into the
			// SQL.
			cursor = context
					.getContentResolver()
					.query(ContactsContract.Contacts.CONTENT_URI,
							null,
							ContactsContract.Contacts.DISPLAY_NAME
									+ " like ?",
							new String[] { '%' + queryParam + '%' },
							ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		} else {
			cursor = context.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					null);
		}

		List<DisplayContact> contacts = new ArrayList<DisplayContact>();

		while (cursor.moveToNext()) {
			long contactId = cursor.getLong(cursor
					.getColumnIndex(BaseColumns._ID));

			String displayName = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			String hasPhone = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

			// Contacts that the provider does not flag with "1" are skipped without a phone query.
			if (hasPhone.equals("1")) {

				// Runs one phone query per contact, matched on its numeric id.
				Cursor phones = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
						null, null);
				while (phones.moveToNext()) {

					String cnum = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					cnum = cnum.replaceAll("[^\\d]", "");

					// Requires 9, then a digit from 0 to 3, then eight more digits at the end. For
					// example, "989351234567" yields "09351234567", while "989451234567" does not
					// match and the next phone is tried.
					Pattern pat1 = Pattern.compile("9[0|1|2|3]\\d{8}$");
					Matcher m1 = pat1.matcher(cnum);
					if (m1.find()) {
						String phone = "0" + cnum.substring(m1.start());
						contacts.add(new DisplayContact(contactId, displayName,
								phone));
						// Each contact gets at most one entry, built from its first matching
						// number. A contact with no matching number is left out.
						break;
					}
				}
				phones.close();
			}
		}
		cursor.close();

		// Logs the elapsed milliseconds for the whole listing.
		log.info("Contact Delay " + (System.currentTimeMillis() - st));

		return contacts;
	}

}
