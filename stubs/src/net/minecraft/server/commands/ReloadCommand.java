// Stand-in for Minecraft's ReloadCommand: a data pack reload of the given packs.
package net.minecraft.server.commands;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

public final class ReloadCommand {
    private ReloadCommand() {
    }

    public static void m_138235_(Collection<String> selectedIds, CommandSourceStack source) {
        source.m_288197_(() -> Component.m_237113_("Reloading!"), true);
        source.m_81377_().reloadResources(selectedIds);
    }
}
