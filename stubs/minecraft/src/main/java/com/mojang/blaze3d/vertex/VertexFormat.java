// Stand-in for Minecraft 26.2's VertexFormat: the named vertex layout a pipeline binding reads.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(List<String> elements) {}
