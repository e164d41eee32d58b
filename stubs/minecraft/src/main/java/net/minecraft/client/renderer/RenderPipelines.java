// Stand-in for Minecraft 26.2's RenderPipelines: only the members RenteNix calls. The game's
// pipelines, each registered by its location.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private static final Map<Identifier, RenderPipeline> PIPELINES = new ConcurrentHashMap<>();
    private static final VertexFormat GUI_VERTEX = new VertexFormat(List.of("Position", "Color", "UV0"));
    public static final RenderPipeline GUI_TEXTURED = register(gui("gui_textured", "core/position_tex_color"));
    public static final RenderPipeline GUI_TEXT_GRAYSCALE = register(gui("gui_text_grayscale", "core/rendertype_text_intensity"));

    private RenderPipelines() {}

    /**
     * Both pipelines here differ only in location and shader, whereas the game builds its own GUI
     * pipelines from shared snippets.
     */
    private static RenderPipeline gui(String name, String shader) {
        return RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("minecraft", "pipeline/" + name))
                .withVertexShader(Identifier.fromNamespaceAndPath("minecraft", shader))
                .withFragmentShader(Identifier.fromNamespaceAndPath("minecraft", shader))
                .withCull(false)
                .withDepthStencilState(Optional.empty())
                .withColorTargetState(new RenderPipeline.ColorTargetState(true, true, true))
                .withPrimitiveTopology(RenderPipeline.PrimitiveTopology.QUADS)
                .withBindGroupLayout(new BindGroupLayout(List.of("Sampler0", "Projection")))
                .withVertexBinding(0, GUI_VERTEX)
                .build();
    }

    private static RenderPipeline register(RenderPipeline pipeline) {
        if (PIPELINES.putIfAbsent(pipeline.getLocation(), pipeline) != null)
            throw new IllegalStateException("Pipeline already registered: " + pipeline.getLocation());
        return pipeline;
    }
}
