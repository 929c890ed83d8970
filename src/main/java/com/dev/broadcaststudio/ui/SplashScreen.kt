/*
 * Shows a timed splash screen. Two effects start once, on first composition. One moves a progress
 * value linearly from 0 to 1 over 1600 ms. The other fades the text in over 450 ms after a 120 ms
 * delay. Each state change recomposes the screen, which sizes the teal fill bar and sets the alpha
 * of the tagline and the bottom column; the logo is never faded. When progress completes, the
 * caller's onFinished runs, so the caller decides what replaces this screen.
 */
package com.dev.broadcaststudio.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dev.broadcaststudio.R
import com.dev.broadcaststudio.ui.theme.CardBorder
import com.dev.broadcaststudio.ui.theme.InkBlack
import com.dev.broadcaststudio.ui.theme.SignalTeal
import com.dev.broadcaststudio.ui.theme.TextMuted

/**
 * Pantalla de splash.
 *
 *   - Fondo negro (InkBlack).
 *   - Logo stacked centrado (drawable logo_stacked, 240 dp de ancho).
 *   - Tagline "YOUR RADIO • ANYWHERE" debajo del logo, con tracking.
 *   - Minibarra de progreso fina en la parte inferior; avanza de 0% a 100%
 *     en 1.6 s.
 *   - "Powered by" y la version fijos en la parte inferior, en mayusculas,
 *     negrita y con tracking.
 *   - Sin animacion del logo; solo el bloque de texto hace un fade-in corto
 *     al iniciar.
 *
 * @param version String visual a mostrar abajo (e.g. "1.0").
 * @param onFinished Callback que se invoca cuando la animacion termina.
 */
@Composable
fun SplashScreen(
    version: String,
    onFinished: () -> Unit,
) {
    // Written on every animation frame by the first effect and read by fillMaxWidth as a fraction,
    // so 0.5 fills 100 dp of the 200 dp track.
    var progress by remember { mutableStateOf(0f) }
    // Shared by the tagline and the bottom column so they fade together; starting at 0 keeps them
    // invisible on the first frame.
    var textAlpha by remember { mutableStateOf(0f) }

    // Keyed on Unit, so it starts once and is not restarted by the recompositions that progress
    // updates cause; if the screen leaves composition the coroutine is cancelled and onFinished is
    // never reached.
    LaunchedEffect(Unit) {
        // Progreso linear de 0 a 1 en 1.6 s.
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(durationMillis = 1600, easing = LinearEasing),
        ) { v, _ -> progress = v }
        // Reached only after animate returns, that is after the full 1600 ms, so the callback
        // fires once per entry into composition.
        onFinished()
    }

    // A separate coroutine, so the fade runs alongside the progress animation rather than after
    // it.
    LaunchedEffect(Unit) {
        // Fade del bloque de texto que acompana al logo.
        kotlinx.coroutines.delay(120)
        // Uses the default tween easing and ends at 120 + 450 = 570 ms, well before progress ends
        // at 1600 ms, so the text is fully visible when onFinished fires.
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(450),
        ) { v, _ -> textAlpha = v }
    }

    // Box stacks its children; the logo and tagline both align to Center, so the tagline's offset
    // is measured from the screen center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(InkBlack),
    ) {
        // ── Logo stacked centrado ──
        Image(
            painter = painterResource(R.drawable.logo_stacked),
            contentDescription = "Broadcast Studio",
            modifier = Modifier
                .width(240.dp)
                .align(Alignment.Center),
            contentScale = ContentScale.Fit,
        )

        // ── Tagline centrado por debajo del logo ──
        Text(
            text = "YOUR RADIO \u2022 ANYWHERE",
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = 122.dp) // bajar justo por debajo del logo
                .alpha(textAlpha),
            color = TextMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 4.sp,
        )

        // ── Bloque inferior: minibarra + Powered by ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 56.dp)
                .alpha(textAlpha),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Minibarra fina de progreso.
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .height(3.dp)
                    .background(CardBorder, RoundedCornerShape(2.dp)),
            ) {
                // The fill resolves its fraction against the 200 dp track, not the screen width,
                // and is zero width while progress is 0.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .height(3.dp)
                        .background(SignalTeal, RoundedCornerShape(2.dp)),
                )
            }

            Spacer(Modifier.height(14.dp))

            // The 0.75 color alpha multiplies with the column's textAlpha, so this line peaks at
            // 75% opacity.
            Text(
                text = "POWERED BY WAVELINE",
                color = SignalTeal.copy(alpha = 0.75f),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.4.sp,
            )

            Spacer(Modifier.height(6.dp))

            // The version is shown exactly as passed, with only a "V " prefix; for example "1.0"
            // becomes "V 1.0".
            Text(
                text = "V $version",
                color = TextMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
        }
    }
}
