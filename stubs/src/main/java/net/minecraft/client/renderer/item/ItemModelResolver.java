// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver: resolves an item stack into render layers.
package net.minecraft.client.renderer.item;

import java.util.List;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3f;

// Every item is one untinted layer: a block item is a full cube of its block texture, any other item a flat 1/16-deep card.
public class ItemModelResolver {
    private final TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final TextureAtlas items = new TextureAtlas(TextureAtlas.LOCATION_ITEMS);

    /**
     * Minecraft resolves the item's model definition and uses level, owner and seed, but this stub
     * ignores all three and finds the sprite by path convention.
     */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext display, Level level,
            LivingEntity owner, int seed) {
        state.clear();
        state.displayContext = display;
        if (stack.isEmpty()) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        boolean block = stack.getItem() instanceof BlockItem;
        TextureAtlasSprite sprite = block
                ? blocks.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()))
                : items.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()));
        float depth = block ? 1f : 1f / 16f;
        state.modelBox = new AABB(0, 0, 0, 1, 1, depth);
        ItemStackRenderState.LayerRenderState layer = state.newLayer();
        layer.particle = new Material.Baked(sprite);
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, ChunkSectionLayer.CUTOUT,
                RenderTypes.entityCutout(sprite.atlasLocation()), RenderTypes.entityCutout(sprite.atlasLocation()),
                RenderTypes.entityCutout(sprite.atlasLocation()), -1, null, 0);
        long uv00 = uv(sprite.getU0(), sprite.getV0()), uv01 = uv(sprite.getU0(), sprite.getV1());
        long uv11 = uv(sprite.getU1(), sprite.getV1()), uv10 = uv(sprite.getU1(), sprite.getV0());
        // Only south and north faces are built, so a block item's cube has no side, top or bottom
        // quads.
        BakedQuad front = new BakedQuad(new Vector3f(0, 1, depth), new Vector3f(0, 0, depth), new Vector3f(1, 0, depth),
                new Vector3f(1, 1, depth), uv00, uv01, uv11, uv10, Direction.SOUTH, material);
        BakedQuad back = new BakedQuad(new Vector3f(1, 1, 0), new Vector3f(1, 0, 0), new Vector3f(0, 0, 0),
                new Vector3f(0, 1, 0), uv00, uv01, uv11, uv10, Direction.NORTH, material);
        List<BakedQuad> quads = List.of(front, back);
        layer.quads = new ItemQuads(quads, quads, List.of());
    }

    private static long uv(float u, float v) { return (long) Float.floatToRawIntBits(u) << 32 | Float.floatToRawIntBits(v) & 0xFFFFFFFFL; }
}
