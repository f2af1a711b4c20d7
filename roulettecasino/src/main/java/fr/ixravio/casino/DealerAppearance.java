package fr.ixravio.casino;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * A dealer's appearance: the entity type, model, variant and skin of the recruited entity, stored
 * in the badge's {@code CUSTOM_DATA} under {@link #KEY}.
 */
public record DealerAppearance(
	String entityType,
	String model,
	String variant,
	CompoundTag skin,
	String name // empty when the dealer has no name
) {
	public static final String KEY = "IxraVioDealer";

	public static final DealerAppearance EMPTY =
		new DealerAppearance("", "", "", new CompoundTag(), "");

	public static final Codec<DealerAppearance> CODEC =
		RecordCodecBuilder.create(i -> i.group(
			Codec.STRING.fieldOf("entity").forGetter(DealerAppearance::entityType),
			Codec.STRING.fieldOf("model").forGetter(DealerAppearance::model),
			Codec.STRING.fieldOf("variant").forGetter(DealerAppearance::variant),
			CompoundTag.CODEC.fieldOf("skin").forGetter(DealerAppearance::skin),
			Codec.STRING.optionalFieldOf("name", "").forGetter(DealerAppearance::name)
		).apply(i, DealerAppearance::new));

	public DealerAppearance {
		skin = skin.copy(); // value object: never keep an external reference
	}

	/** Defensive copy: CompoundTag is mutable. */
	@Override
	public CompoundTag skin() {
		return skin.copy();
	}

	public boolean isEmpty() {
		// Only the entity type decides emptiness. Model and variant may be empty strings.
		return entityType.isEmpty();
	}

	public static DealerAppearance from(ItemStack stack) {
		// copyTag works on a copy. The stack's data changes only when set is called.
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (tag == null || tag.get(KEY) == null) {
			return EMPTY;
		}
		// Data that fails to decode gives EMPTY instead of an error.
		return CODEC.parse(NbtOps.INSTANCE, tag.get(KEY)).result().orElse(EMPTY);
	}

	public void putOn(ItemStack stack) {
		// An empty appearance writes nothing, so a badge from a villager croupier carries no KEY.
		if (isEmpty()) {
			return;
		}
		CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		// Other custom data keys are kept and only KEY is replaced. If encoding fails, the stack
		// is set back with its tag unchanged.
		CODEC.encodeStart(NbtOps.INSTANCE, this).result().ifPresent(v -> tag.put(KEY, v));
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}
}
