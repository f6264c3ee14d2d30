/*
 * Saves a default and then an edited configuration under the same version value in a temporary
 * folder, reads it back through a fresh connector and checks the edited fields, and checks that an
 * unknown version finds nothing.
 */
package us.daldatro.v1.util1.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.daldatro.rprox.Configuration;
import us.daldatro.rprox.Main;
import us.daldatro.rprox.Mode;

class FileConnectorTest {

    @Test
    void savedConfigurationIsReadBackWithItsEdits(@TempDir File directory) throws Exception {
        FileConnector storage = new FileConnector("Configs", Configuration.class, directory);
        storage.saveData(new Configuration(), "version", Main.configVersion);

        Configuration edited = new Configuration();
        edited.routes.put("app.test", "http://127.0.0.1:8080");
        edited.port = 8443;
        edited.mode = Mode.REVERSE_PROXY;
        edited.enabledModules = List.of("DNS");
        // Same field value, so this replaces the first stored object instead of adding a second.
        storage.saveData(edited, "version", Main.configVersion);

        Configuration read = (Configuration) new FileConnector("Configs", Configuration.class, directory)
                .getObject("version", Main.configVersion);
        assertEquals("http://127.0.0.1:8080", read.routes.get("app.test"));
        assertEquals(8443, read.port);
        assertEquals(Mode.REVERSE_PROXY, read.mode);
        assertEquals(List.of("DNS"), read.enabledModules);
        // No stored object's version field equals v0.9, so getObject returns null.
        assertNull(storage.getObject("version", "v0.9"));
    }
}
