/*
 * Static checks for a browser session: one accepts only HTTPS page URLs on the web.whatsapp.com
 * host, one turns validated context ids and a revision into a stable profile name, and two
 * validate identifier and phone formats. allowedPage turns any bad input into false, while
 * profileName throws on invalid context.
 */
package app.dortaza.mobile;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class LocalWhatsAppPolicy {
  private LocalWhatsAppPolicy() {}

  static boolean allowedPage(String rawUrl) {
    try {
      URI uri = new URI(rawUrl);
      return "https".equalsIgnoreCase(uri.getScheme()) && "web.whatsapp.com".equalsIgnoreCase(uri.getHost()) && uri.getRawUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
    } catch (Exception ignored) {
      // Unparseable input, including null, gives false rather than an exception.
      return false;
    }
  }

  /**
   * Invalid context is rejected before hashing. The name is "dortaza-wa-" plus 64 hex characters,
   * so a change to any input, including a higher revision, gives a different profile.
   */
  static String profileName(String workerId, String accountId, String browserSessionId, int secretRevision) {
    if (!identifier(workerId) || !identifier(accountId) || !identifier(browserSessionId) || secretRevision < 0) throw new IllegalArgumentException("Invalid context");
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(("https://market.example\n" + workerId + "\n" + accountId + "\n" + browserSessionId + "\n" + secretRevision).getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder("dortaza-wa-");
      // Masking turns each signed byte into 0 to 255, so every byte prints as exactly two hex
      // digits.
      for (byte value : digest) name.append(String.format("%02x", value & 0xff));
      return name.toString();
    } catch (Exception cause) {
      throw new IllegalStateException(cause);
    }
  }

  static boolean identifier(String value) { return value != null && value.matches("[A-Za-z0-9_-]{1,128}"); }
  /**
   * Digits only, the first not zero, 7 to 15 digits in all.
   */
  static boolean validPhone(String value) { return value != null && value.matches("[1-9][0-9]{6,14}"); }
}
