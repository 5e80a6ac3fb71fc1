package nl.raldetro.sprookjescrafthelper.client.achievement;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;

import org.jetbrains.annotations.Nullable;

/**
 * Bevroren kopie van een advancement met bijbehorende voortgang.
 */
@Environment(EnvType.CLIENT)
public record AdvancementSnapshot(
		String id,
		@Nullable String parentId,
		@Nullable String title,
		@Nullable String description,
		@Nullable String frame,
		boolean hidden,
		@Nullable class_1799 iconStack,
		List<String> criteria,
		int requirementCount,
		Map<String, Boolean> obtainedCriteria,
		boolean isDone,
		float progressFraction,
		float displayX,
		float displayY
) {}
