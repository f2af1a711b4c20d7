/*
 * Checks that the croupier profession works at the dealer station point of interest, and that a
 * croupier villager ends up with exactly one hiring-card offer worth 2 XP. The test empties the
 * croupier's MerchantOffers list and checks that a main-hand interaction and startTrading each put
 * the card back. Repeating those calls must not stack a second copy. A villager with no profession
 * set, and MerchantOffer objects built directly, must keep their own offers and XP.
 */
package fr.ixravio.casino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.launch.Launch;
import host.launch.Launcher;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.Test;

/** The croupier's job site and his hiring-card offer, kept by CroupierTradesMixin and worth 2 XP. */
class CroupierOfferTest {
    /**
     * A field initializer, so each test instance gets its own Fabric launch, because JUnit builds
     * a new instance for each test method by default.
     */
    private final Launch launch = Launcher.start("fabric");

    /**
     * Counts offers whose result is the hiring card, whatever their cost or uses. A result of 1
     * shows the card exists and has not been stacked.
     */
    private static long cards(MerchantOffers offers) {
        return offers.stream().filter(o -> o.getResult().is(RouletteMod.HIRING_CARD)).count();
    }

    @Test
    void theCroupierWorksAtTheDealerStationAndKeepsOneHiringCardOffer() {
        // wrapAsHolder turns the registered POI type into the Holder form that the profession's
        // job-site predicates take.
        Holder<PoiType> station = BuiltInRegistries.POINT_OF_INTEREST_TYPE.wrapAsHolder(RouletteMod.DEALER_POI);
        // The station block's default state must be among the POI's matching states, or a placed
        // station would not register as this point of interest.
        assertTrue(RouletteMod.DEALER_POI.matchingStates().contains(RouletteMod.DEALER_STATION.defaultBlockState()));
        // Both predicates must accept the station: one for claiming a workplace, one for keeping
        // it.
        assertTrue(RouletteMod.CROUPIER.acquirableJobSite().test(station) && RouletteMod.CROUPIER.heldJobSite().test(station));

        Villager croupier = new Villager(EntityType.VILLAGER, launch.server.overworld());
        croupier.setVillagerData(croupier.getVillagerData()
                .withProfession(BuiltInRegistries.VILLAGER_PROFESSION.wrapAsHolder(RouletteMod.CROUPIER)));
        launch.server.overworld().addFreshEntity(croupier);
        // The trade update reads the croupier/level_1 trade set: the card, raised to 2 XP.
        MerchantOffers offers = croupier.getOffers();
        // Exactly one offer: the card, with nothing else from the croupier's level-1 set.
        assertEquals(1, offers.size());
        assertEquals(1, cards(offers));
        assertEquals(2, offers.getFirst().getXp());

        // Another mod takes the offer away: a click and the trading each put one back.
        offers.clear();
        launch.player.interactOn(croupier, InteractionHand.MAIN_HAND);
        // The interaction alone restored the card to the same list object that was cleared, so the
        // check reads the live list.
        assertEquals(1, cards(offers));
        offers.clear();
        croupier.startTrading(launch.player);
        assertEquals(1, cards(offers));
        // A second round of startTrading and interaction while the card is present must leave the
        // list at one offer, not add a copy.
        croupier.startTrading(launch.player);
        launch.player.interactOn(croupier, InteractionHand.MAIN_HAND);
        assertEquals(1, offers.size());

        // Other villagers and other offers are left alone.
        Villager farmer = new Villager(EntityType.VILLAGER, launch.server.overworld());
        launch.server.overworld().addFreshEntity(farmer);
        launch.player.interactOn(farmer, InteractionHand.MAIN_HAND);
        assertEquals(0, cards(farmer.getOffers()));
        // A gold-ingot offer built with xp 1 keeps 1, and a card offer built directly with xp 5
        // keeps 5. The 2 XP checked earlier therefore comes from the croupier's trade set, not
        // from any card offer.
        assertEquals(1, new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.GOLD_INGOT), 4, 1, 0).getXp());
        assertEquals(5, new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(RouletteMod.HIRING_CARD), 4, 5, 0).getXp());
    }
}
