/*
 * Plain JVM tests of rules that need no Android. System languages match on the language subtag, in
 * the system's order, with English as the fallback. Project request tickets are accepted only
 * while they are the newest of their kind. Organization paging stops at the total or at an empty
 * page, and repeated ids are dropped.
 */
package com.evneto.chiyocast

import com.evneto.chiyocast.data.Organization
import com.evneto.chiyocast.data.OrganizationsPage
import com.evneto.chiyocast.data.ProjectRequests
import com.evneto.chiyocast.data.loadAllOrganizations
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun systemLanguageMatchesOnTheLanguageSubtagWithEnglishAsFallback() {
        // fr has no match and is skipped, and ja comes before zh in the list, so Japanese wins.
        assertEquals(AppLanguage.Japanese, AppLanguage.matchSystem(listOf("fr-FR", "ja-JP", "zh-CN")))
        // Script and region are ignored: zh-Hant-TW still matches Chinese.
        assertEquals(AppLanguage.Chinese, AppLanguage.matchSystem(listOf("zh-Hant-TW")))
        assertEquals(AppLanguage.English, AppLanguage.matchSystem(listOf("de-DE")))
        assertEquals(AppLanguage.English, AppLanguage.matchSystem(emptyList()))
        // An unsupported tag gives System, not a fallback language.
        assertEquals(AppLanguage.System, AppLanguage.fromTag("ko"))
    }

    @Test
    fun onlyTheNewestTicketOfAKindIsAcceptedUntilReset() {
        val requests = ProjectRequests()
        val first = requests.begin(ProjectRequests.Kind.Projects)
        val news = requests.begin(ProjectRequests.Kind.News)
        val second = requests.begin(ProjectRequests.Kind.Projects)
        // A newer Projects ticket makes the older one stale, while the News ticket between them is
        // unaffected.
        assertFalse(requests.accepts(first))
        assertTrue(requests.accepts(second) && requests.accepts(news))
        requests.reset()
        val afterReset = requests.begin(ProjectRequests.Kind.News)
        assertFalse(requests.accepts(news))
        assertTrue(requests.accepts(afterReset))
        // The new ticket has the same revision as the pre-reset News ticket, yet only it is
        // accepted, so acceptance is not decided by revision alone.
        assertEquals(news.revision, afterReset.revision)
    }

    @Test
    fun organizationPagesAreReadUntilTheTotalOrAnEmptyPageWithoutRepeats() = runBlocking {
        val pages = mutableListOf<Int>()
        // Pages 1 to 3 each return their own id plus id 1, and page 4 is empty. Unique ids reach
        // only 3 of the total 10, so reading stops at the empty page 4.
        val all = loadAllOrganizations { page ->
            pages += page
            val items = listOf(Organization(page.toLong(), "o$page"), Organization(1, "o1"))
            OrganizationsPage(if (page <= 3) items else emptyList(), total = 10)
        }
        assertEquals(listOf(1, 2, 3, 4), pages)
        assertEquals(listOf(1L, 2L, 3L), all.map { it.id })
        pages.clear()
        // Each page adds one new id, so the total of 2 is reached after page 2 and page 3 is never
        // asked for.
        loadAllOrganizations { page -> pages += page; OrganizationsPage(listOf(Organization(page.toLong(), "o")), total = 2) }
        assertEquals(listOf(1, 2), pages)
        // A repeat on a later page does not count towards the total.
        val repeating = listOf(listOf(Organization(1, "a"), Organization(2, "b")), listOf(Organization(2, "b")), listOf(Organization(3, "c")))
        // Page 1 gives ids 1 and 2, page 2 repeats 2 and adds nothing, and page 3 brings 3. That
        // reaches the total of 3 unique ids.
        assertEquals(listOf(1L, 2L, 3L), loadAllOrganizations { OrganizationsPage(repeating.getOrElse(it - 1) { emptyList() }, total = 3) }.map { it.id })
    }
}
