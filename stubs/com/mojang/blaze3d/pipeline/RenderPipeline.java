// Stand-in for Minecraft's RenderPipeline, not part of the mod: a name only, nothing is rendered.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
