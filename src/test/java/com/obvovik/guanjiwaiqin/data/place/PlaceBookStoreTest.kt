/*
 * Exercises PlaceBookStore against the Robolectric app's files directory: ordering and in-place
 * replacement on upsert, the 50-entry cap, and an empty result from a corrupt file.
 */
package com.obvovik.guanjiwaiqin.data.place

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaceBookStoreTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun place(id: String, at: Long = 0L) = SavedPlace(id, id, 30.0, 120.0, "地址$id", at)

    @Test
    fun newGoesFirstSameIdReplacedInPlaceAtMostFifty() {
        PlaceBookStore.upsert(app, place("a"))
        PlaceBookStore.upsert(app, place("b"))
        PlaceBookStore.upsert(app, place("a", 9L))
        // Trace: a gives [a]; b gives [b, a]; a with time 9 gives [b, a9], replaced where it sat
        // rather than moved to the front.
        assertEquals(listOf(place("b"), place("a", 9L)), PlaceBookStore.load(app))

        repeat(60) { PlaceBookStore.upsert(app, place("p$it")) }
        val list = PlaceBookStore.load(app)
        assertEquals(50, list.size)
        // With 62 entries offered in all, the size stays 50 and the latest insert, p59, comes
        // first.
        assertEquals("p59", list.first().id)
    }

    @Test
    fun unreadableFileLoadsEmpty() {
        File(app.filesDir, "place_book.json").writeText("{not json")
        assertEquals(emptyList<SavedPlace>(), PlaceBookStore.load(app))
    }
}
