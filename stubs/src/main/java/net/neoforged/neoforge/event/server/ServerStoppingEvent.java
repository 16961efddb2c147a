// Stand-in for NeoForge's ServerStoppingEvent (not the real loader).
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
