/*
 * Registers a single-stack, uncommon item with a grey, non-italic lore line, used as a
 * creative-mode tool for casino machines. Using it on a block passes the click to
 * CasinoSettings.interact; using it in the air while sneaking in creative on the server sends a
 * forgetcopy edit; outside creative it only shows a message and fails. Its tooltip reads
 * copied-machine data from the stack's custom data and names the source machine and its position.
 */
package fr.ixravio.casino;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class CroupierHandItem extends Item {
    private static final ResourceKey<Item> KEY =
            ResourceKey.create(Registries.ITEM, RouletteMod.id("croupier_hand"));

    /**
     * Registration runs when the class initialises, so the item exists once anything touches the
     * class.
     */
    public static final Item ITEM = Registry.register(BuiltInRegistries.ITEM, KEY, new CroupierHandItem(
            new Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
                    .component(DataComponents.LORE, new ItemLore(List.of(Component.translatable("item.roulettecasino.croupier_hand.lore")
                            .withStyle(style -> style.withColor(ChatFormatting.GRAY).withItalic(false)))))
                    .setId(KEY)));

    private CroupierHandItem(Properties properties) {
        super(properties);
    }

    /**
     * Empty on purpose: calling it forces class initialisation and with it the registration above.
     */
    static void init() {
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player.isCreative()) {
            if (player.isShiftKeyDown() && player instanceof ServerPlayer server) {
                CasinoSettings.edit(server, new CasinoSettings.EditPayload("world", 0L, "forgetcopy", "", "", 0, false));
            }
            // Creative use succeeds on both sides even without sneaking, so the hand never falls
            // through to other use behaviour.
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide()) {
            player.sendOverlayMessage(Component.translatable("message.roulettecasino.croupier_hand.creative_only"));
        }
        return InteractionResult.FAIL;
    }

    @Override
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level level, BlockPos pos, LivingEntity player) {
        // Refuses to break any block where CasinoMachine.at finds a machine, leaving clicks on
        // machines to the settings logic.
        return CasinoMachine.at(level, pos) == null && super.canDestroyBlock(stack, state, level, pos, player);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Without a player there is no one to run settings for, so the click is passed on.
        return context.getPlayer() == null
                ? InteractionResult.PASS
                : CasinoSettings.interact(context.getPlayer(), context.getLevel(), context.getClickedPos());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, lines, flag);
        var data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String type = data.getString("IxraVioType").orElse("");
        // Stacks whose stored type is absent or not one of CasinoMachine.TYPES get no copy lines.
        if (!CasinoMachine.TYPES.contains(type)) return;
        // A missing position defaults to packed 0, which reads as (0,0,0).
        BlockPos pos = BlockPos.of(data.getLong("IxraVioCopyPosition").orElse(0L));
        int number = data.getInt("IxraVioCopyNumber").orElse(0);
        // A positive copy number selects the named display form; otherwise the generic type name
        // is shown.
        Component source = number > 0
                ? CasinoMachine.displayName(type, data.getString("IxraVioCopyName").orElse(""), number)
                : CasinoMachine.typeName(type);
        lines.accept(Component.translatable("item.roulettecasino.croupier_hand.copied",
                source, pos.getX(), pos.getY(), pos.getZ()).withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("item.roulettecasino.croupier_hand.copied_help")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
