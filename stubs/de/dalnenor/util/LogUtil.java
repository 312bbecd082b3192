/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. Sets up the log4j root logger, to the console or to a file.
 */
package de.dalnenor.util;

import de.dalnenor.xmlconfig.Configuration;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogUtil {
  private LogUtil() {
  }

  /** INFO when level is unknown; the console when logFile is null. */
  public static void init(String level, String logFile) {
    init(level, logFile, Level.INFO);
  }

  public static void init(String level, Level defaultLevel) {
    init(level, null, defaultLevel);
  }

  /** The attributes LogLevel and LogFile of the given element. */
  public static void init(Configuration config, Level defaultLevel) {
    init(config.getAttribute("LogLevel"), config.getAttribute("LogFile"), defaultLevel);
  }

  private static void init(String level, String logFile, Level defaultLevel) {
    Layout layout = new PatternLayout("%d{ISO8601} %-5p [%t] %c - %m%n");
    Appender appender = new ConsoleAppender(layout);
    if (logFile != null) {
      try {
        appender = new FileAppender(layout, logFile);
      } catch (IOException e) {
        System.err.println("Can't open log file <" + logFile + ">: " + e);
      }
    }
    Logger root = Logger.getRootLogger();
    root.removeAllAppenders();
    root.addAppender(appender);
    root.setLevel(Level.toLevel(level, defaultLevel));
  }
}
