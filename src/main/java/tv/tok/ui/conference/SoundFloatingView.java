/*
 * Floating bubble for one sound: it inflates the sound layout, shows the sound's image from its
 * URL and keeps the sound for getSound().
 */
package tv.tok.ui.conference;

import android.annotation.SuppressLint;
import android.content.Context;

import tv.tok.R;
import tv.tok.sound.SoundRegistry;
import tv.tok.view.WebImageView;

@SuppressLint("ViewConstructor")
class SoundFloatingView extends FloatingView
{
    private SoundRegistry.Sound sound;

    public SoundFloatingView(Context context, SoundRegistry.Sound sound)
    {
        super(context, R.layout.toktv_activity_videoconference_sound);

        this.sound = sound;
        ((WebImageView) findViewById(R.id.toktv_sound_icon)).setImageUrl(sound.imageUrl);
    }

    public SoundRegistry.Sound getSound()
    {
        return sound;
    }
}
