// Stand-in for Minecraft 26.2's RenderPipeline: only the members RenteNix calls. A pipeline's
// shaders and fixed-function state, made by its builder.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    public enum PolygonMode { FILL, WIREFRAME }

    public enum PrimitiveTopology { TRIANGLES, QUADS, LINES }

    public record DepthStencilState(boolean depthTest, boolean depthWrite) {}

    public record ColorTargetState(boolean blend, boolean writeColor, boolean writeAlpha) {}

    private final Builder state;

    private RenderPipeline(Builder state) {
        this.state = state;
    }

    public static Builder builder() { return new Builder(); }

    public Identifier getLocation() { return state.location; }

    public Identifier getVertexShader() { return state.vertexShader; }

    public boolean isCull() { return state.cull; }

    public PolygonMode getPolygonMode() { return state.polygonMode; }

    public DepthStencilState getDepthStencilState() { return state.depthStencil; }

    public ColorTargetState getColorTargetState() { return state.colorTarget; }

    public PrimitiveTopology getPrimitiveTopology() { return state.topology; }

    public List<BindGroupLayout> getBindGroupLayouts() { return List.copyOf(state.bindGroups); }

    public VertexFormat[] getVertexFormatBindings() { return state.vertexBindings.clone(); }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<String> defines = new ArrayList<>();
        private boolean cull = true;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private DepthStencilState depthStencil;
        private ColorTargetState colorTarget = new ColorTargetState(false, true, true);
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private final List<BindGroupLayout> bindGroups = new ArrayList<>();
        private VertexFormat[] vertexBindings = new VertexFormat[0];

        private Builder() {}

        public Builder withLocation(Identifier value) { location = value; return this; }

        public Builder withVertexShader(Identifier value) { vertexShader = value; return this; }

        public Builder withFragmentShader(Identifier value) { fragmentShader = value; return this; }

        public Builder withShaderDefine(String name) { defines.add(name); return this; }

        public Builder withCull(boolean value) { cull = value; return this; }

        public Builder withPolygonMode(PolygonMode value) { polygonMode = value; return this; }

        public Builder withDepthStencilState(Optional<DepthStencilState> value) { depthStencil = value.orElse(null); return this; }

        public Builder withColorTargetState(ColorTargetState value) { colorTarget = value; return this; }

        public Builder withPrimitiveTopology(PrimitiveTopology value) { topology = value; return this; }

        public Builder withBindGroupLayout(BindGroupLayout layout) { bindGroups.add(layout); return this; }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            if (vertexBindings.length <= slot) vertexBindings = Arrays.copyOf(vertexBindings, slot + 1);
            vertexBindings[slot] = format;
            return this;
        }

        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null)
                throw new IllegalStateException("Pipeline needs a location and both shaders");
            return new RenderPipeline(this);
        }
    }
}
