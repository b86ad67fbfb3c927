/*
 * Static logging front end. Each level method passes a numeric level, from 1 for debug up to 4 for
 * error, to the installed sink, or prints to standard output when no sink is set.
 */
package com.car.log;

public abstract class Logger {
   /**
    * Shared by all callers; assigning a subclass here routes every log call through its write
    * method.
    */
   public static Logger sink = null;

   private static void log(int level, String tag, String msg, Exception e) {
      if (sink != null) {
         sink.write(level, tag, msg, e);
      } else {
         // The fallback drops the level and appends the exception text directly after the message,
         // with no separator.
         System.out.print(tag + ":" + msg + (e == null ? "" : e.toString()) + "\n");
      }

   }

   public static void error(String tag, String msg) {
      log(4, tag, msg, null);
   }

   public static void warn(String tag, String msg) {
      log(3, tag, msg, null);
   }

   public static void info(String tag, String msg) {
      log(2, tag, msg, null);
   }

   public static void infoWithError(String tag, String msg, Exception e) {
      log(2, tag, msg, e);
   }

   public static void debug(String tag, String msg) {
      log(1, tag, msg, null);
   }

   public static void debugWithError(String tag, String msg, Exception e) {
      log(1, tag, msg, e);
   }

   protected abstract void write(int level, String tag, String msg, Exception e);

}
