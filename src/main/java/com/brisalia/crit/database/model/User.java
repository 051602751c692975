/*
 * Persisted user record holding an id, first and last name and phone number.
 */
package com.brisalia.crit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class User {
	@DatabaseField(id = true) public String id;
	@DatabaseField public String firstname;
	@DatabaseField public String lastname;
	@DatabaseField public String phone;
}
