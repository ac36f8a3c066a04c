/*
 * Picks a display-name color from a resource palette, loaded once and cached statically, by taking
 * the CRC32 of the user's jid, so the same jid always gets the same color.
 */
package tv.tok.ui.vfc;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.zip.CRC32;

import tv.tok.R;
import tv.tok.user.User;

/**
 * 文字显示颜色
 */
class DisplayNameColors { // 显示名称颜色。

    private static int[] palette; // 样式

    static int pickColor(Context context, @NonNull User user) {
        int retval;

        if (palette == null) {
            palette = context.getResources().getIntArray(R.array.toktv_vfc_display_name_fg_palette); // 显示名称样式
        }
        try {
            CRC32 crc32 = new CRC32();
            crc32.update(user.getJid().getBytes("UTF-8"));
            // For example, a checksum of 10 with 8 colors picks index 2.
            retval = (int) (crc32.getValue() % (long) palette.length);
        } catch (Exception e) {
            retval = 0;
        }
        return palette[retval]; // 返回颜色
    }
}
