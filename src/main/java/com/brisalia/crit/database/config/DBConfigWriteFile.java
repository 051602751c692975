/*
 * Standalone entry point that has OrmLiteConfigUtil write the ORMLite table configuration to
 * ormlite_config.txt. An SQL or IO failure is logged through Core and its stack trace printed, but
 * nothing is rethrown.
 */
package com.brisalia.crit.database.config;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.brisalia.crit.Core;

import java.io.IOException;
import java.sql.SQLException;

public class DBConfigWriteFile extends OrmLiteConfigUtil {
	
	public static void main(String[] args) {
		
		try {
			writeConfigFile("ormlite_config.txt");
		} catch (SQLException e) {
			Core.getInstance(null).debug("[DBConfigWriteFile] SQLException: "+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Core.getInstance(null).debug("[DBConfigWriteFile] IOException: "+e.getMessage());
			e.printStackTrace();
		}
		
	}

}
