// Stand-in for the Fabric API world render context, holding what the mod reads.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public record WorldRenderContext(class_4587 matrixStack, class_4184 camera, class_4597 consumers) {}
