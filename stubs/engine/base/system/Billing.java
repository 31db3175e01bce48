package engine.base.system;

import java.util.Hashtable;

import game.GameScreen;

/**
 * Stand-in for the carrier billing SDK, which cannot be had here. It never charges and never
 * activates: send() keeps the params it was given and, a moment later, answers with a failure
 * message naming them and opens the result screen (120).
 */
public final class Billing {
    public static boolean activated = false;
    public static boolean needsSave = false;
    private static Hashtable params = new Hashtable();
    private static String message = "";

    public static String getMessage() {
        return message;
    }

    public static void reset() {
        params.clear();
        message = "";
    }

    public static void setParam(String name, String value) {
        params.put(name, value);
    }

    public static void send() {
        final String sent = new StringBuffer().append("sender=").append(params.get("sender")).append(" cpId=")
                .append(params.get("cpId")).append(" cpServiceId=").append(params.get("cpServiceId"))
                .append(" channelId=").append(params.get("channelId")).toString();
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch(InterruptedException e) {
                }
                message = new StringBuffer().append("\u6fc0\u6d3b\u5931\u8d25\uff1a\u672a\u80fd\u8fde\u63a5\u8ba1\u8d39\u670d\u52a1\uff08")
                        .append(sent).append("\uff09").toString();
                GameScreen.requestScreen(120);
            }
        }.start();
    }
}
