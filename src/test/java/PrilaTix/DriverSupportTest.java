/*
 * Checks that RedshiftDriver reports its driver class name and subprotocol, makes new instances of
 * its own type, and loads a driver that accepts a URL built from that subprotocol, and that
 * BootClassPath lists boot modules as jrt URLs while leaving java.sql out.
 */
package PrilaTix;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class DriverSupportTest {

  @Test
  void redshiftDriverLoads() throws Exception {
    RedshiftDriver helper = new RedshiftDriver();
    assertEquals("com.amazon.redshift.jdbc.Driver", helper.getDriverClassName());
    assertEquals("redshift", helper.getSubprotocol());
    DataHelper other = helper.createInstance();
    assertNotSame(helper, other);
    assertInstanceOf(RedshiftDriver.class, other);
    assertTrue(helper.loadDriver().acceptsURL("jdbc:" + helper.getSubprotocol() + "://h:5439/db"));
  }

  @Test
  void bootClassPathListsTheBootModules() throws Exception {
    URL[] urls = BootClassPath.getUrls();
    assertTrue(Arrays.asList(urls).contains(new URL("jrt:/java.base")));
    assertFalse(Arrays.asList(urls).contains(new URL("jrt:/java.sql")));
  }
}
