// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: a factory with size and category, built by Builder.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T> { // T is unbounded because the mod writes EntityType<Object>
    public interface EntityFactory<T> { T create(EntityType<T> type, Level level); }

    public static final EntityType<Villager> VILLAGER = vanilla("villager", Builder.of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<ItemEntity> ITEM = vanilla("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Player> PLAYER = vanilla("player", Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).noSummon());

    private static <T> EntityType<T> vanilla(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse("minecraft:" + name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final ResourceKey<EntityType<?>> key;
    private final boolean canSummon, fireImmune;

    private EntityType(Builder<T> b, ResourceKey<EntityType<?>> key) {
        factory = b.factory; category = b.category; dimensions = b.dimensions; this.key = key;
        canSummon = b.canSummon; fireImmune = b.fireImmune;
    }

    // Typed Entity (not T): the mod reads it from EntityType<?> as an Entity and also names EntityType<Object>.
    public Entity create(Level level, EntitySpawnReason reason) { return (Entity) factory.create(this, level); }
    public EntityDimensions getDimensions() { return dimensions; }
    public MobCategory getCategory() { return category; }
    String descriptionId() { return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }

    public static class Builder<T> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);
        private boolean canSummon = true, fireImmune;
        /**
         * clientTrackingRange and updateInterval stay in the builder and never reach the built
         * type; the game's EntityType keeps both and reports them.
         */
        private int trackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }
        public static <T> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public Builder<T> sized(float width, float height) { dimensions = new EntityDimensions(width, height); return this; }
        public Builder<T> noSummon() { canSummon = false; return this; }
        /**
         * Ignored here, whereas the game's builder records that the type has no loot table.
         */
        public Builder<T> noLootTable() { return this; }
        public Builder<T> fireImmune() { fireImmune = true; return this; }
        public Builder<T> clientTrackingRange(int chunks) { trackingRange = chunks; return this; }
        public Builder<T> updateInterval(int ticks) { updateInterval = ticks; return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(this, key); }
    }
}
