/*
 * Pins LocalWhatsAppPolicy and SafeViewportInsets.calculate to fixed cases: which page URLs pass,
 * how profile names are derived and which identifiers are refused, which phone numbers are valid,
 * and how viewport padding is combined.
 */
package app.dortaza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolicyTest {
  @Test
  public void onlyHttpsWhatsAppWebOnItsOwnPortIsAllowed() {
    assertTrue(LocalWhatsAppPolicy.allowedPage("https://web.whatsapp.com/"));
    assertTrue(LocalWhatsAppPolicy.allowedPage("https://WEB.whatsapp.com:443/send"));
    assertFalse(LocalWhatsAppPolicy.allowedPage("http://web.whatsapp.com/"));
    // The port must be 443: the explicit :443 with an upper-case host passes above, while 8443 on
    // the same host is refused.
    assertFalse(LocalWhatsAppPolicy.allowedPage("https://web.whatsapp.com:8443/"));
    assertFalse(LocalWhatsAppPolicy.allowedPage("https://user@web.whatsapp.com/"));
    // A longer host that only begins with web.whatsapp.com is refused.
    assertFalse(LocalWhatsAppPolicy.allowedPage("https://web.whatsapp.com.evil.example/"));
    assertFalse(LocalWhatsAppPolicy.allowedPage("https://web.whatsapp.com/ bad"));
    assertFalse(LocalWhatsAppPolicy.allowedPage(null));
  }

  @Test
  public void profileNamesHashTheContextAndRefuseBadIdentifiers() {
    String name = LocalWhatsAppPolicy.profileName("t1", "u1", "install-1", 0);
    // The name is the prefix and 64 lowercase hex digits; the same four arguments repeat it, while
    // another index or another user changes it.
    assertTrue(name.matches("dortaza-wa-[0-9a-f]{64}"));
    assertEquals(name, LocalWhatsAppPolicy.profileName("t1", "u1", "install-1", 0));
    assertNotEquals(name, LocalWhatsAppPolicy.profileName("t1", "u1", "install-1", 1));
    assertNotEquals(name, LocalWhatsAppPolicy.profileName("t1", "u2", "install-1", 0));
    assertThrows(IllegalArgumentException.class, () -> LocalWhatsAppPolicy.profileName("t 1", "u1", "install-1", 0));
    assertThrows(IllegalArgumentException.class, () -> LocalWhatsAppPolicy.profileName("t1", "u1", "install-1", -1));
    assertFalse(LocalWhatsAppPolicy.identifier("x".repeat(129)));
  }

  @Test
  public void phonesAreSevenToFifteenDigitsWithoutLeadingZeroOrPlus() {
    assertTrue(LocalWhatsAppPolicy.validPhone("1234567"));
    assertTrue(LocalWhatsAppPolicy.validPhone("123456789012345"));
    assertFalse(LocalWhatsAppPolicy.validPhone("123456"));
    assertFalse(LocalWhatsAppPolicy.validPhone("1234567890123456"));
    assertFalse(LocalWhatsAppPolicy.validPhone("0123456789"));
    assertFalse(LocalWhatsAppPolicy.validPhone("+4915112345678"));
  }

  @Test
  public void viewportEdgesTakeTheLargerInsetAndNeverGoNegative() {
    // The expected values equal, edge by edge, the larger of the first four arguments and the next
    // four: max(-5,0)=0, max(24,0)=24, max(0,30)=30 and max(48,800)=800.
    SafeViewportInsets.Padding padding = SafeViewportInsets.calculate(-5, 24, 0, 48, 0, 0, 30, 800, true);
    assertEquals("0,24,30,800", padding.left + "," + padding.top + "," + padding.right + "," + padding.bottom);
  }
}
