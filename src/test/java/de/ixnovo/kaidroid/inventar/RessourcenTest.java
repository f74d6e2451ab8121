package de.ixnovo.kaidroid.inventar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Android build: aapt's R and resource apk reach Robolectric, the layout of the search screen
 * inflates with the androidx stand-ins. Until KaiDroidApplication is in the build the plain
 * Application stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RessourcenTest {

    public static class SuchMaske extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_suche);
            setSupportActionBar(findViewById(R.id.toolbar));
        }
    }

    @Test
    public void sucheLayoutAusDenRessourcen() {
        SuchMaske maske = Robolectric.buildActivity(SuchMaske.class).setup().get();

        assertTrue(maske.findViewById(R.id.pager) instanceof ViewPager);
        assertTrue(maske.findViewById(R.id.tabs) instanceof TabLayout);
        assertNotNull(maske.getSupportActionBar());
        assertEquals("Grunddaten", maske.getString(R.string.grund_tab));
    }
}
