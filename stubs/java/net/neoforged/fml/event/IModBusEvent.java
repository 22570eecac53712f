// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent (not the loader): marks events posted on a mod's bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
