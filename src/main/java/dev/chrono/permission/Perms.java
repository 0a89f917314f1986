/*
 * Permission node names for the plugin's actions, plus a check in which the admin node grants
 * every other node.
 */
package dev.chrono.permission;

import org.bukkit.command.CommandSender;

public final class Perms {
    public static final String ADMIN = "chrono.admin";
    public static final String ADD = "chrono.add";
    public static final String REMOVE = "chrono.remove";
    public static final String EDIT = "chrono.edit";
    public static final String ENABLE = "chrono.enable";
    public static final String DISABLE = "chrono.disable";
    public static final String RUN = "chrono.run";
    public static final String LIST = "chrono.list";
    public static final String RELOAD = "chrono.reload";
    public static final String GUI = "chrono.gui";
    public static final String EXPORT = "chrono.export";
    public static final String IMPORT = "chrono.import";

    public static boolean has(CommandSender sender, String perm) {
        // ADMIN is tested first, so an admin sender passes for any perm string, even one not
        // listed here.
        return sender.hasPermission(ADMIN) || sender.hasPermission(perm);
    }

    /**
     * Private constructor so the holder is never instantiated.
     */
    private Perms() {}
}
