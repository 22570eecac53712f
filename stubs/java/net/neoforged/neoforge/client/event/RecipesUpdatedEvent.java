// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RecipesUpdatedEvent (not the loader): posted after the server's recipes reached the client.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RecipesUpdatedEvent extends Event {
}
