/*
 * Shows a modal bottom sheet telling the user that the app records no audio itself, and pointing
 * them to their keyboard's microphone key or a third-party voice keyboard. DictationSheet lays
 * everything out in one padded column. Each of its two buttons passes a store or website URL to
 * open, which launches it through a view intent, and then calls onDismiss. The caller controls
 * whether the sheet is shown, and swipe or scrim dismissals also go through onDismiss.
 */
package com.obsafen.writer.nat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These are the two destinations for the sheet's buttons, the store listing and the website, each
 * passed unchanged to open.
 */
private const val WISPR_PLAY = "https://play.google.com/store/apps/details?id=com.wispr.flowapp"
private const val WISPR_SITE = "https://wisprflow.ai/"

// Opens the URL in another app; a failure to launch (e.g. no browser) is ignored.
private fun open(context: Context, url: String) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such as
        // an application context. Without the flag that call throws, and runCatching would swallow
        // the error, leaving the link silently dead.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DictationSheet(context: Context, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = surface) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
            Text("Talk instead of typing", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(
                "This app does not record audio and never asks for the microphone. Dictation belongs to something " +
                    "that types into every app — including this one — rather than to one box inside it.",
                color = ink, fontSize = 14.sp, lineHeight = 20.sp,
            )

            Spacer(Modifier.height(18.dp))
            Text("Already on your phone", color = ink, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Your keyboard has a microphone key — tap it and talk. Gboard puts it in the top row or beside the " +
                    "space bar. It types straight into the block you are in.",
                color = muted, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(18.dp))
            Text("If you want better", color = ink, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Wispr Flow is a voice keyboard that punctuates and formats as you speak, in over a hundred " +
                    "languages. It works in every app on the phone, not only this one.",
                color = muted, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // onDismiss runs right after open whether or not the launch succeeded, so the
                // sheet closes even when no app can handle the URL.
                Button(
                    onClick = { open(context, WISPR_PLAY); onDismiss() },
                    colors = ButtonDefaults.buttonColors(containerColor = rubric),
                ) { Text("Play Store") }
                // The website link is a lower-emphasis text button beside the filled store button,
                // with the same open-then-dismiss order.
                TextButton(onClick = { open(context, WISPR_SITE); onDismiss() }) { Text("Website") }
            }
        }
    }
}
