// Stand-in for Minecraft 26.2's BindGroupLayout: the named resources a pipeline's shaders bind.
package com.mojang.blaze3d.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> entries) {}
