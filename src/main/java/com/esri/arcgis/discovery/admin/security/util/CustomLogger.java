package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to offer Logging abstraction.
 */
public class CustomLogger {

  /**
   * Server identifier.
   */
  public static final String SERVER = "";
  /**
   * Portal identifier.
   */
  public static final String PORTAL = "";
  /**
   * Default identifier.
   */
  public static final String APPLICATION_MODE = "";

  private Logger adminLogger = null;
  private Log commonsLogger = null;
  private String mode = strings[5];

  /**
   * CustomLogger constructor.
   * <p>
   * With default APPLICATION_MODE.
   */
  public CustomLogger() {
        this(APPLICATION_MODE);
  }

  /**
   * CustomLogger constructor.
   *
   * @param applicationMode represents the mode for Logger.
   */
  public CustomLogger(String applicationMode) {
    this.mode = applicationMode;
    if (applicationMode == SERVER) {
      adminLogger = LoggerFactory.getAdminLogger();
    } else if (applicationMode == PORTAL) {
      commonsLogger = LogFactory.getLog(CustomLogger.class);
    }
  }

  /**
   * Logger method.
   *
   * @param level   Specifies the type of logging (e.g INFO, ERROR)
   * @param logCode Specifies the type of message accompanying the log (e.g., ArcgisLogConfigurationWarningMessage,
   *                ArcgisReportsCannotConnectError)
   */
  public void log(Level level, LogCode logCode) {
    log(level, logCode, "");
  }

  /**
   * Logger method.
   *
   * @param level   Specifies the type of logging (INFO, ERROR)
   * @param logCode Specifies the type of message accompanying the log (ArcgisLogConfigurationWarningMessage,
   *                ArcgisReportsCannotConnectError,)
   * @param e       Exception to be printed along with the log.
   */
  public void log(Level level, LogCode logCode, Throwable e) {
    log(level, logCode, e != null ? " " + e.getMessage() : "");
  }

  /**
   * Logger method.
   *
   * @param level   Specifies the type of logging (e.g INFO, ERROR)
   * @param code    Specifies the type of message accompanying the log (e.g., ArcgisLogConfigurationWarningMessage,
   *                ArcgisReportsCannotConnectError)
   * @param message Short string to be printed along with log message.
   */
  public void log(Level level, LogCode code, String message) {
    if (mode == SERVER) adminLogger.log(level, code, new String[]{message});
    else if (mode == PORTAL) {
      String msg = code.message() + message;
      switch (level) {
        case OFF:
          break;
        case SEVERE:
          commonsLogger.error(msg);
          break;
        case WARNING:
          commonsLogger.warn(msg);
          break;
        case INFO:
          commonsLogger.info(msg);
          break;
        case FINE:
          commonsLogger.debug(msg);
          break;
        case VERBOSE:
          commonsLogger.debug(msg);
          break;
        case DEBUG:
          commonsLogger.debug(msg);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Logger method.
   *
   * @param message message to be logged
   */
  public void debug(String message) {
    if (mode == SERVER) adminLogger.debug(message);
    else if (mode == PORTAL) commonsLogger.debug(message);
  }

  /**
   * Logger method.
   *
   * @param exception exception to be logged
   */
  public void debug(Throwable exception) {
    if (mode == SERVER) adminLogger.debug(exception);
    else if (mode == PORTAL) commonsLogger.debug(exception.getLocalizedMessage());
  }

  private java.util.logging.Level toJavaLevel(Level level) {
    switch (level) {
      case OFF:
        return java.util.logging.Level.OFF;
      case SEVERE:
        return java.util.logging.Level.SEVERE;
      case WARNING:
        return java.util.logging.Level.WARNING;
      case INFO:
        return java.util.logging.Level.INFO;
      case FINE:
        return java.util.logging.Level.FINE;
      case VERBOSE:
        return java.util.logging.Level.FINER;
      case DEBUG:
        return java.util.logging.Level.FINEST;
      default:
        return java.util.logging.Level.OFF;
    }
  }

  private static final String[] strings;

  // Decodes the XOR-encoded string table.
  static {
    char[] chars = null;
    String s = "";
    String[] decoded = new String[10];
    int index, state;
    loop:
    for (index = 0, state = -1; ; ) {
      chars = s.toCharArray();
      for (int i = 0, n = chars.length; i < n; i++) chars[i] ^= i % 5 == 0 ? 49 : i % 5 == 1 ? 82 : i % 5 == 2 ? 19 : i % 5 == 3 ? 63 : 5;
      switch (state) {
        case 0:
          decoded[index] = new String(chars).intern();
          index = 2;
          s = "";
          state = 1;
          continue;
        case 1:
          decoded[index] = new String(chars).intern();
          index = 3;
          s = "";
          state = 2;
          continue;
        case 2:
          decoded[index] = new String(chars).intern();
          index = 4;
          s = "";
          state = 3;
          continue;
        case 3:
          decoded[index] = new String(chars).intern();
          index = 5;
          s = "";
          state = 4;
          continue;
        case 4:
          decoded[index] = new String(chars).intern();
          index = 6;
          s = "";
          state = 5;
          continue;
        case 5:
          decoded[index] = new String(chars).intern();
          index = 7;
          s = "";
          state = 6;
          continue;
        case 6:
          decoded[index] = new String(chars).intern();
          index = 8;
          s = "";
          state = 7;
          continue;
        case 7:
          decoded[index] = new String(chars).intern();
          index = 9;
          s = "";
          state = 8;
          continue;
        case 8:
          decoded[index] = new String(chars).intern();
          break loop;
        default:
          decoded[index] = new String(chars).intern();
          index = 1;
          s = "";
          state = 0;
          continue;
      }
    }
    strings = decoded;
  }
}
