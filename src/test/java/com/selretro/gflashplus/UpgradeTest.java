/*
 * Robolectric tests of the upgrade screen opened from the library's upgrade button. They check
 * which products it lists, how owned ones are drawn, what tapping a product reports, and how owned
 * upgrades change the main screen. Ownership is seeded through IabHelper's test hooks before the
 * library starts and cleared after every test. Each test starts a fresh process, builds the
 * upgrade screen from the intent the button fired, and reads results from toasts, background
 * resource ids and the Add Card Sets picker.
 */
package com.selretro.gflashplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.googleiab.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class UpgradeTest {

    /**
     * Runs after every test, failing ones included, so items marked owned by one test are not
     * still owned in the next.
     */
    @After
    public void tearDown() {
        IabHelper.clearOwnedForTest();
    }

    @Test
    public void upgradeScreenListsProductsAndUnpaidPurchaseRecordsNothing() throws Exception {
        ActivityController<MainActivity> main = TestHost.startLibrary();
        UpgradeActivity upgrade = openUpgrade(main.get());
        ViewGroup container = (ViewGroup) upgrade.findViewById(R.id.upgradeContainer);
        // Five children: headings at 0 and 2, the all-in-one product at 1 and two individual
        // products at 3 and 4. That is why the loop checks only 1, 3 and 4.
        assertEquals(5, container.getChildCount());
        assertEquals("All-in-One", ((TextView) container.getChildAt(0)).getText().toString());
        assertEquals("Individual Upgrades", ((TextView) container.getChildAt(2)).getText().toString());
        for (int i : new int[] {1, 3, 4}) {
            assertEquals(R.drawable.unpurchased_item_background, backgroundOf(container.getChildAt(i)));
        }

        // Nothing is owned here, so tapping the all-in-one product must end in an "Error
        // purchasing" toast. The item must stay unrecorded, its block unpurchased, and StudyStack
        // absent from the add-set choices.
        container.getChildAt(1).performClick();
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
        assertFalse(GFlashDbClient.isPurchased(upgrade, "gflash_all"));
        assertEquals(R.drawable.unpurchased_item_background, backgroundOf(container.getChildAt(1)));
        assertFalse(addCardSetChoices(main.get()).contains("StudyStack"));
    }

    @Test
    public void ownedUpgradesAreRecordedAndUnlockTheirFeatures() throws Exception {
        // Seeded before startLibrary so both items count as owned from the first billing answers
        // on.
        IabHelper.setOwnedForTest("gflash_3rd_party_sets");
        IabHelper.setOwnedForTest("gflash_no_ads");
        ActivityController<MainActivity> main = TestHost.startLibrary();
        View adView = main.get().findViewById(R.id.adView);
        // Right after start the ad view is still visible; it is checked again after the pause and
        // resume below.
        assertEquals(View.VISIBLE, adView.getVisibility());

        UpgradeActivity upgrade = openUpgrade(main.get());
        assertTrue(GFlashDbClient.isPurchased(upgrade, "gflash_3rd_party_sets"));
        assertFalse(GFlashDbClient.isPurchased(upgrade, "gflash_all"));
        ViewGroup container = (ViewGroup) upgrade.findViewById(R.id.upgradeContainer);
        // Owning two individual items must not mark the all-in-one product (block 1) as bought,
        // while blocks 3 and 4 use the purchased background.
        assertEquals(R.drawable.unpurchased_item_background, backgroundOf(container.getChildAt(1)));
        assertEquals(R.drawable.purchased_item_background, backgroundOf(container.getChildAt(3)));
        assertEquals(R.drawable.purchased_item_background, backgroundOf(container.getChildAt(4)));
        // Tapping a product that is already owned must give the already-purchased toast.
        container.getChildAt(4).performClick();
        idle();
        assertEquals("This item has already been purchased.", ShadowToast.getTextOfLatestToast());

        main.pause().resume();
        assertEquals(View.GONE, adView.getVisibility());
        List<String> choices = addCardSetChoices(main.get());
        // The two third-party sources are expected as the last two choices, in this order.
        assertEquals("StudyStack", choices.get(choices.size() - 2));
        assertEquals("Quizlet", choices.get(choices.size() - 1));
    }

    /** Taps the upgrade button and builds the screen it starts; the billing answers arrive. */
    private static UpgradeActivity openUpgrade(MainActivity main) {
        main.findViewById(R.id.upgrade).performClick();
        // Robolectric only records the started intent, so the screen is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        // Lets the main looper run the billing answers the screen waits for during setup.
        idle();
        return upgrade;
    }

    /** Opens Add Card Sets and returns the choices it offers. */
    private static List<String> addCardSetChoices(MainActivity main) {
        main.findViewById(R.id.addSet).performClick();
        // The latest dialog is the picker that the tap just opened.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.itemPickerList);
        ListAdapter adapter = list.getAdapter();
        List<String> choices = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            choices.add((String) adapter.getItem(i));
        }
        return choices;
    }

    private static int backgroundOf(View block) {
        // The shadow records the resource id the drawable was created from, which is compared with
        // R.drawable ids.
        return shadowOf(block.findViewById(R.id.productBlock).getBackground()).getCreatedFromResId();
    }

    private static void idle() {
        // Moves the looper clock 500 ms ahead so delayed posts run too, unlike a plain idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
