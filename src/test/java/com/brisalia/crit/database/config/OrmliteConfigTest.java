package com.brisalia.crit.database.config;

import static org.junit.Assert.assertEquals;

import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.User;
import com.brisalia.crit.database.model.Visit;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The table config DBHelper loads must match the model classes: a model change without running
 * DBConfigWriteFile again fails here.
 */
public class OrmliteConfigTest {

    private static Set<String> tables(String config) {
        // The "generated on" header and the order of the tables depend on the run.
        Set<String> tables = new HashSet<>(Arrays.asList(config.split("# --table-start--\n")));
        tables.removeIf(t -> t.startsWith("#\n# generated on"));
        return tables;
    }

    @Test
    public void shippedConfigMatchesTheModel() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OrmLiteConfigUtil.writeConfigFile(out, new Class<?>[]{Campaign.class, Visit.class, Field.class,
                FieldValue.class, ListItem.class, Node.class, User.class});
        String shipped = new String(Files.readAllBytes(Paths.get("src/main/res/raw/ormlite_config.txt")), StandardCharsets.UTF_8);
        assertEquals(tables(out.toString("UTF-8")), tables(shipped));
    }
}
