/*
 * Builds a GUI text render pipeline that copies the vanilla grayscale text pipeline's vertex
 * shader, cull, polygon mode, depth-stencil state, colour target, topology, bind group layouts and
 * vertex bindings, replacing only the fragment shader and adding the IS_GUI define. PIPELINE is
 * built once when the class loads, and initialize registers it with the pipeline registry.
 * menuAtlas checks whether a texture identifier lies under the rentenix ui/ or ui-semibold/ atlas
 * paths.
 */
package pro.rentenix.client;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

import pro.rentenix.client.mixin.RenderPipelineRegistry;

/** Vanilla grayscale GUI text pipeline settings with the Rentenix menu text fragment shader. */
public final class SmoothTextPipeline {
	public static final float BASELINE_SHIFT = 5F;
	public static final RenderPipeline PIPELINE = create();
	/**
	 * Guarded by the synchronized initialize, so concurrent callers register the pipeline at most
	 * once.
	 */
	private static boolean registered;

	private SmoothTextPipeline() {
	}

	private static RenderPipeline create() {
		var base = RenderPipelines.GUI_TEXT_GRAYSCALE;
		var builder = RenderPipeline.builder()
				.withLocation(Identifier.parse("rentenix:pipeline/menu_text"))
				.withVertexShader(base.getVertexShader())
				.withFragmentShader(Identifier.parse("rentenix:core/menu_text"))
				.withShaderDefine("IS_GUI")
				.withCull(base.isCull())
				.withPolygonMode(base.getPolygonMode())
				.withDepthStencilState(Optional.ofNullable(base.getDepthStencilState()))
				.withColorTargetState(base.getColorTargetState())
				.withPrimitiveTopology(base.getPrimitiveTopology());
		for (var layout : base.getBindGroupLayouts())
			builder.withBindGroupLayout(layout);
		var bindings = base.getVertexFormatBindings();
		// The slot index is kept as-is and null slots are skipped, so each copied binding keeps
		// its base slot number.
		for (var slot = 0; slot < bindings.length; slot++) {
			var binding = bindings[slot];
			if (binding != null)
				builder.withVertexBinding(slot, binding);
		}
		return builder.build();
	}

	public static synchronized void initialize() {
		if (!registered) {
			RenderPipelineRegistry.rentenix$register(PIPELINE);
			registered = true;
		}
	}

	/** Whether the texture belongs to one of the Rentenix UI font atlases. */
	public static boolean menuAtlas(Identifier texture) {
		if (!texture.getNamespace().equals("rentenix"))
			return false;
		var path = texture.getPath();
		return path.startsWith("ui/") || path.startsWith("ui-semibold/");
	}
}
