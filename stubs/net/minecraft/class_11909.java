// Stand-in for Minecraft's Click (class_11909), not part of the mod: a left click at x, y.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799) {
}
