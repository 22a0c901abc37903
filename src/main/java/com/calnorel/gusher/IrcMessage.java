/*
 * Parses one raw IRC line into an optional sender nick, the command word and any trailing text. A
 * leading ":" marks a prefix, whose nick ends at "!", else at "@", else is the whole prefix. For
 * example, ":bob!b@host PRIVMSG #c :hi" gives nick bob, command PRIVMSG and trailing hi.
 */
package com.calnorel.gusher;

public class IrcMessage {

    private String nick;
    private String command;
    private String trailing;

    public IrcMessage(String message) {
        if (message.startsWith(":")) {
            int prefixEnd = message.indexOf(" ");
            String prefix = message.substring(1, prefixEnd);
            if (prefix.contains("!")) {
                nick = prefix.substring(0, prefix.indexOf("!"));
            } else if (prefix.contains("@")) {
                nick = prefix.substring(0, prefix.indexOf("@"));
            } else {
                nick = prefix;
            }
            command = message.substring(prefixEnd + 1, message.indexOf(" ", prefixEnd + 1));
        } else {
            command = message.substring(0, message.indexOf(" "));
        }

        // Trailing starts after the first " :". It stays null when there is none, and the nick
        // stays null without a prefix.
        if (message.contains(" :")) {
            trailing = message.substring(message.indexOf(" :") + 2);
        }
    }

    public String getCommand() {
        return command;
    }

    public String getTrailing() {
        return trailing;
    }

    public String getNick() {
        return nick;
    }
}
