/*
 * First-run setup is run with 15 minutes and the work track, and leads to day 1 of home with the
 * tracks shown. The saved preferences then survive activity recreation and a new Repository, which
 * also reports the learner as onboarded.
 */
package net.peldavio.ivrit

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : Harness() {
    @Test
    fun firstRunSetupLeadsHomeAndTheProfileSurvivesRecreationAndRestart() {
        val scenario = launch(onboarded = false)
        see("أهلًا بك")
        assertTrue(absent("الرئيسية"))
        tap("15 دقيقة")
        tap("العبرية بالشغل")
        tap("ابدأ التعلّم")
        see("اليوم 1")
        see("المسارات")
        // The expected tracks hold general as well as the tapped work track.
        val saved = Preferences(minutes = 15, tracks = listOf("general", "work"))
        scenario.recreate()
        see("اليوم 1")
        assertEquals(saved, repository.preferences.value)
        // A new Repository over the same app reads from storage rather than from the first one's
        // memory.
        val restarted = Repository(app)
        assertEquals(saved, restarted.preferences.value)
        assertTrue(restarted.onboarded.value)
    }
}
