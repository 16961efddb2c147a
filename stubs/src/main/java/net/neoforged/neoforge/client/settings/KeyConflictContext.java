// Stand-in for NeoForge's KeyConflictContext (not the real loader).
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext { IN_GAME }
