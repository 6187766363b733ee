/*
 * Lets the user pick a surah from a fixed 114-entry index, enter an ayah number, fetch that verse
 * through Quran.fetch, and insert it into a Paper's block list. The sheet keeps four pieces of
 * remembered state: the picked surah, the digit-only ayah text, a status message and a busy flag.
 * A null pick shows the surah list, and a non-null pick shows the number entry. On a successful
 * fetch, onBeforeInsert runs first, then the 5-argument insertAyah adds one or two Body blocks
 * after afterIndex, and then the sheet is dismissed. The 10-argument insertAyah runs the same
 * sequence with MutableState holders and a chosen translation id.
 */
package com.obsafen.writer.nat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * آية — the Quran index and the ayah sheet, which fetches a verse and
 * inserts the Arabic and the translation with a reference.
 */

/** One surah of the index: its [number], transliterated [name], Arabic [arName] and [ayahCount]. */
data class Surah(val number: Int, val name: String, val arName: String, val ayahCount: Int)

// The Quran's 114 surahs with their ayah counts — an index, not a text:
// the verse text is fetched separately.
val Surahs = listOf(
    Surah(1,"Al-Fatihah","الفاتحة",7), Surah(2,"Al-Baqarah","البقرة",286), Surah(3,"Ali 'Imran","آل عمران",200),
    Surah(4,"An-Nisa","النساء",176), Surah(5,"Al-Ma'idah","المائدة",120), Surah(6,"Al-An'am","الأنعام",165),
    Surah(7,"Al-A'raf","الأعراف",206), Surah(8,"Al-Anfal","الأنفال",75), Surah(9,"At-Tawbah","التوبة",129),
    Surah(10,"Yunus","يونس",109), Surah(11,"Hud","هود",123), Surah(12,"Yusuf","يوسف",111),
    Surah(13,"Ar-Ra'd","الرعد",43), Surah(14,"Ibrahim","ابراهيم",52), Surah(15,"Al-Hijr","الحجر",99),
    Surah(16,"An-Nahl","النحل",128), Surah(17,"Al-Isra","الإسراء",111), Surah(18,"Al-Kahf","الكهف",110),
    Surah(19,"Maryam","مريم",98), Surah(20,"Taha","طه",135), Surah(21,"Al-Anbya","الأنبياء",112),
    Surah(22,"Al-Hajj","الحج",78), Surah(23,"Al-Mu'minun","المؤمنون",118), Surah(24,"An-Nur","النور",64),
    Surah(25,"Al-Furqan","الفرقان",77), Surah(26,"Ash-Shu'ara","الشعراء",227), Surah(27,"An-Naml","النمل",93),
    Surah(28,"Al-Qasas","القصص",88), Surah(29,"Al-'Ankabut","العنكبوت",69), Surah(30,"Ar-Rum","الروم",60),
    Surah(31,"Luqman","لقمان",34), Surah(32,"As-Sajdah","السجدة",30), Surah(33,"Al-Ahzab","الأحزاب",73),
    Surah(34,"Saba","سبإ",54), Surah(35,"Fatir","فاطر",45), Surah(36,"Ya-Sin","يس",83),
    Surah(37,"As-Saffat","الصافات",182), Surah(38,"Sad","ص",88), Surah(39,"Az-Zumar","الزمر",75),
    Surah(40,"Ghafir","غافر",85), Surah(41,"Fussilat","فصلت",54), Surah(42,"Ash-Shuraa","الشورى",53),
    Surah(43,"Az-Zukhruf","الزخرف",89), Surah(44,"Ad-Dukhan","الدخان",59), Surah(45,"Al-Jathiyah","الجاثية",37),
    Surah(46,"Al-Ahqaf","الأحقاف",35), Surah(47,"Muhammad","محمد",38), Surah(48,"Al-Fath","الفتح",29),
    Surah(49,"Al-Hujurat","الحجرات",18), Surah(50,"Qaf","ق",45), Surah(51,"Adh-Dhariyat","الذاريات",60),
    Surah(52,"At-Tur","الطور",49), Surah(53,"An-Najm","النجم",62), Surah(54,"Al-Qamar","القمر",55),
    Surah(55,"Ar-Rahman","الرحمن",78), Surah(56,"Al-Waqi'ah","الواقعة",96), Surah(57,"Al-Hadid","الحديد",29),
    Surah(58,"Al-Mujadila","المجادلة",22), Surah(59,"Al-Hashr","الحشر",24), Surah(60,"Al-Mumtahanah","الممتحنة",13),
    Surah(61,"As-Saf","الصف",14), Surah(62,"Al-Jumu'ah","الجمعة",11), Surah(63,"Al-Munafiqun","المنافقون",11),
    Surah(64,"At-Taghabun","التغابن",18), Surah(65,"At-Talaq","الطلاق",12), Surah(66,"At-Tahrim","التحريم",12),
    Surah(67,"Al-Mulk","الملك",30), Surah(68,"Al-Qalam","القلم",52), Surah(69,"Al-Haqqah","الحاقة",52),
    Surah(70,"Al-Ma'arij","المعارج",44), Surah(71,"Nuh","نوح",28), Surah(72,"Al-Jinn","الجن",28),
    Surah(73,"Al-Muzzammil","المزمل",20), Surah(74,"Al-Muddaththir","المدثر",56), Surah(75,"Al-Qiyamah","القيامة",40),
    Surah(76,"Al-Insan","الانسان",31), Surah(77,"Al-Mursalat","المرسلات",50), Surah(78,"An-Naba","النبإ",40),
    Surah(79,"An-Nazi'at","النازعات",46), Surah(80,"'Abasa","عبس",42), Surah(81,"At-Takwir","التكوير",29),
    Surah(82,"Al-Infitar","الإنفطار",19), Surah(83,"Al-Mutaffifin","المطففين",36), Surah(84,"Al-Inshiqaq","الإنشقاق",25),
    Surah(85,"Al-Buruj","البروج",22), Surah(86,"At-Tariq","الطارق",17), Surah(87,"Al-A'la","الأعلى",19),
    Surah(88,"Al-Ghashiyah","الغاشية",26), Surah(89,"Al-Fajr","الفجر",30), Surah(90,"Al-Balad","البلد",20),
    Surah(91,"Ash-Shams","الشمس",15), Surah(92,"Al-Layl","الليل",21), Surah(93,"Ad-Duhaa","الضحى",11),
    Surah(94,"Ash-Sharh","الشرح",8), Surah(95,"At-Tin","التين",8), Surah(96,"Al-'Alaq","العلق",19),
    Surah(97,"Al-Qadr","القدر",5), Surah(98,"Al-Bayyinah","البينة",8), Surah(99,"Az-Zalzalah","الزلزلة",8),
    Surah(100,"Al-'Adiyat","العاديات",11), Surah(101,"Al-Qari'ah","القارعة",11), Surah(102,"At-Takathur","التكاثر",8),
    Surah(103,"Al-'Asr","العصر",3), Surah(104,"Al-Humazah","الهمزة",9), Surah(105,"Al-Fil","الفيل",5),
    Surah(106,"Quraysh","قريش",4), Surah(107,"Al-Ma'un","الماعون",7), Surah(108,"Al-Kawthar","الكوثر",3),
    Surah(109,"Al-Kafirun","الكافرون",6), Surah(110,"An-Nasr","النصر",3), Surah(111,"Al-Masad","المسد",5),
    Surah(112,"Al-Ikhlas","الإخلاص",4), Surah(113,"Al-Falaq","الفلق",5), Surah(114,"An-Nas","الناس",6),
)

/** Inserts after `afterIndex` the Arabic verse as its own block (italic,
 *  skipped when blank), followed by a block with the translation and a
 *  Quran reference. */
internal fun insertAyah(paper: Paper, afterIndex: Int, surah: Surah, ayah: Int, verse: Quran.Verse) {
    // For surah 2, ayah 255, this yields "(Qur'an 2:255, Al-Baqarah)", which uses the
    // transliterated name rather than arName.
    val ref = "(Qur'an ${surah.number}:$ayah, ${surah.name})"
    // Insertion starts right after afterIndex, clamped to a valid list index. An afterIndex of -1
    // inserts at the top, and with 3 blocks an afterIndex of 5 gives 6, which clamps to 3 and
    // appends at the end.
    var at = (afterIndex + 1).coerceIn(0, paper.blocks.size)
    // When the Arabic is blank, no Arabic block is added, and the translation block goes at the
    // original position.
    if (verse.arabic.isNotBlank()) {
        paper.blocks.add(at, Block(BlockKind.Body, listOf(Span.Text(verse.arabic, Marks(italic = true)))))
        // Moving the position past the new Arabic block puts the translation directly below it
        // instead of above it.
        at++
    }
    // The translation and the reference share one unmarked span, so the reference always stays in
    // the same block as the text it cites.
    paper.blocks.add(at, Block(BlockKind.Body, listOf(Span.Text("${verse.translation} $ref"))))
}

/** The Ayah tab's Insert: fetches the verse in the chosen translation, then inserts it as the
 *  5-argument [insertAyah] does and closes the sheet; a failure shows in [status]. */
internal fun insertAyah(
    scope: CoroutineScope, ayahText: MutableState<String>, busy: MutableState<Boolean>,
    status: MutableState<String?>, surah: Surah, onBeforeInsert: () -> Unit, paper: Paper,
    afterIndex: Int, onDismiss: () -> Unit, translationId: MutableState<Int>,
) {
    // The ayah text must already hold a number that fits in an Int, because toInt throws here,
    // before busy is set or anything is launched.
    val n = ayahText.value.toInt()
    // Setting busy and clearing status happens before the coroutine starts, so observers see the
    // busy state at once, before the fetch suspends.
    busy.value = true; status.value = null
    scope.launch {
        // The translation id is read once, when the fetch begins, so a later change to the holder
        // does not affect this request.
        when (val r = Quran.fetch(surah.number, n, translationId.value)) {
            is Quran.Outcome.Ok -> {
                // The callback runs before the paper changes, so it observes the blocks as they
                // were before the insert.
                onBeforeInsert()
                insertAyah(paper, afterIndex, surah, n, r.verse)
                // The sheet closes only on Ok; on Failed it stays open and shows the message in
                // status.
                onDismiss()
            }
            is Quran.Outcome.Failed -> status.value = r.message
        }
        // This runs after either branch, so busy returns to false whether the fetch succeeded or
        // failed.
        busy.value = false
    }
}

/**
 * آية — the ayah sheet: pick a surah → enter an ayah number → one tap
 * fetches and inserts the Arabic and the translation with a reference.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AyahSheet(
    paper: Paper,
    afterIndex: Int,
    onDismiss: () -> Unit,
    /** Called before inserting. */
    onBeforeInsert: () -> Unit = {},
) {
    // A null pick shows the surah index, and any surah shows the number entry for it; remember
    // keeps this across recompositions.
    var picked by remember { mutableStateOf<Surah?>(null) }
    // Only digits ever reach this state, because onValueChange filters every other character out.
    var ayahText by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The coroutines launched from Insert belong to this composition's scope and are cancelled
    // when the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        // Copying the delegated var to a local val lets the else branch use s as a non-null Surah.
        val s = picked
        if (s == null) {
            Text("Ayah — pick a surah", color = ink, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 18.dp, bottom = 8.dp))
            // A fixed height bounds the 114-row list inside the sheet so that it scrolls within
            // that height.
            LazyColumn(Modifier.height(420.dp)) {
                // Tapping a row only sets picked; ayahText and status keep their earlier values
                // when the view switches.
                items(Surahs) { sr ->
                    Row(Modifier.fillMaxWidth().clickable { picked = sr }.padding(horizontal = 18.dp, vertical = 11.dp)) {
                        // The Arabic name and the numbered name split the leftover width 1 : 1.6,
                        // and the ayat count takes only the width it needs.
                        Text(sr.arName,
                            fontFamily = FontFamily.Serif,
                            fontSize = 18.sp,
                            color = ink, modifier = Modifier.weight(1f))
                        Text("${sr.number}. ${sr.name}", color = ink, fontSize = 14.sp,
                            modifier = Modifier.weight(1.6f))
                        Text("${sr.ayahCount} ayat", color = muted, fontSize = 12.sp)
                    }
                }
            }
        } else {
            Column(Modifier.padding(horizontal = 18.dp)) {
                Text("${s.number}. ${s.name} — ${s.ayahCount} ayat", color = ink,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The filter drops anything that is not a digit, so a paste of "2:55" becomes
                    // "255".
                    OutlinedTextField(
                        value = ayahText,
                        onValueChange = { ayahText = it.filter(Char::isDigit) },
                        label = { Text("Ayah #") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The button is enabled only when no fetch is running and the number lies
                    // within 1..ayahCount. For Al-Fatihah with 7 ayat, "7" enables it, while "0",
                    // "8" and empty text, where toIntOrNull gives null, do not. This check is what
                    // lets toInt in onClick succeed. This path calls Quran.fetch with two
                    // arguments and does not pass a translation id.
                    Button(enabled = !busy && ayahText.toIntOrNull()?.let { it in 1..s.ayahCount } == true, onClick = {
                        val n = ayahText.toInt()
                        busy = true; status = null
                        scope.launch {
                            // Quran.fetch yields an Outcome. On Ok, onBeforeInsert runs before
                            // the paper is changed, and the sheet closes only after the blocks are
                            // added.
                            when (val r = Quran.fetch(s.number, n)) {
                                is Quran.Outcome.Ok -> {
                                    // Clearing the status again means no message from an earlier
                                    // failure lingers past a successful fetch.
                                    status = null
                                    onBeforeInsert()
                                    insertAyah(paper, afterIndex, s, n, r.verse)
                                    onDismiss()
                                }
                                is Quran.Outcome.Failed -> {
                                    // The sheet stays open with this message, so the user can
                                    // correct the number, retry, or go back to another surah.
                                    status = "Couldn't fetch (${r.message}). Check Settings → the Quran text source — or type the Arabic by hand and tag the verse for a real RTL render in the candidate pass."
                                }
                            }
                            // Resetting busy after either branch re-enables the button and hides
                            // the progress bar.
                            busy = false
                        }
                    }) { Text("Insert") }
                }
                // The indeterminate bar is shown only while a fetch is in flight.
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp), color = rubric)
                // Nothing is drawn here while status is null, so the message area appears only
                // after a failure.
                status?.let { Text(it, color = muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
                // Going back to the index resets only picked; the typed number and any status stay
                // and show again on the next pick.
                TextButton(onClick = { picked = null }, modifier = Modifier.padding(top = 4.dp)) { Text("← Other surah") }
                // Keeps the content clear of the navigation bar.
                Spacer(Modifier.navigationBarsPadding().height(12.dp))
            }
        }
    }
}
