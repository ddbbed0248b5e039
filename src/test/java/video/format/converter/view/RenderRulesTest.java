/*
 * Checks pieces the render depends on one at a time. These are how FFmpeg reads progress from its
 * progress file and fills in the SOURCE and TARGET placeholders, how ProgressDialog2 folds each
 * pass into one percentage, and how the part-choice dialog keeps its selection consistent. The
 * selection is read back from the buttons' text color, because a chosen part is drawn in semi_red.
 */
package video.format.converter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mivoro.FFmpeg;
import com.mivoro.revertvideo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The rules the render rests on: progress, placeholders, the pass mapping and the part choice. */
@RunWith(RobolectricTestRunner.class)
public class RenderRulesTest {

    private Context context;
    private File clip;

    @Before
    public void setUp() throws Exception {
        Host.processEnded();
        context = RuntimeEnvironment.getApplication();
        clip = Host.deviceClip(new File(Environment.getExternalStorageDirectory(), "DCIM/clip.mp4"), 4);
    }

    @Test
    public void progressLinesAndPlaceholdersOfTheFfmpegInterface() throws Exception {
        File progress = new File(context.getCacheDir(), "render_progress.txt");
        FFmpeg.setProgressFilePath(progress.getPath());
        // Only the last line counts: after two progress lines the second one's 42.5 is read, while
        // a last line in another form gives 0.
        Files.writeString(progress.toPath(), "progress : 10.0 : a\nprogress : 42.5 : b\n");
        assertEquals(42.5, FFmpeg.getProgress(), 0);
        Files.writeString(progress.toPath(), "progress : 42.5 : b\nframe=1 fps=0\n");
        assertEquals(0, FFmpeg.getProgress(), 0);

        File target = new File(context.getCacheDir(), "out");
        // SOURCE and TARGET are replaced by the two paths and any text after TARGET stays, so the
        // output is the target path plus _rev.mp4; a successful run returns true.
        assertTrue(new FFmpeg().runWithReplacements("-i  SOURCE -vf reverse -y TARGET_rev.mp4",
                clip.getPath(), target.getPath()));
        assertEquals(4000, Host.probe(new File(target.getPath() + "_rev.mp4"))[0], 100);
        assertEquals(100, FFmpeg.getProgress(), 5);
        // A missing input makes the run return false rather than throw.
        assertFalse(new FFmpeg().runWithReplacements("-v error -i SOURCE -y TARGET.mp4", "/missing.mp4", target.getPath()));
    }

    private String shownProgress(ProgressDialog2 dialog, int pass, double max, double forced) throws Exception {
        // Each reading sets the pass and range, then clears the text and waits for the dialog's
        // own update to fill it again, so the value read is a fresh one.
        dialog.setPass(pass, R.string.seeking_video);
        dialog.setMaxProgress(max);
        dialog.setForcedProgress(forced);
        TextView text = dialog.findViewById(R.id.trans_text);
        text.setText("");
        Host.idleUntil(() -> text.getText().length() > 0, 5000);
        return text.getText().toString();
    }

    @Test
    public void passesMapOntoOneBar() throws Exception {
        ProgressDialog2 dialog = new ProgressDialog2(RenderTest.openCutter(context, clip));
        dialog.show();
        File progress = new File(context.getCacheDir(), "render_progress.txt");
        FFmpeg.setProgressFilePath(progress.getPath());
        // With the file fixed at 80, the text shown depends only on the pass, the max and the
        // forced value; for example pass 0 over 100 shows 20.0 %, pass 6 always shows 100.0 %, and
        // a nonzero forced 62.5 is shown as it stands.
        Files.writeString(progress.toPath(), "progress : 80 : x\n");

        assertEquals("20.0 %", shownProgress(dialog, 0, 100, 0));
        assertEquals("28.3 %", shownProgress(dialog, 1, 100, 0));
        assertEquals("45.0 %", shownProgress(dialog, 3, 400, 0));
        assertEquals("85.0 %", shownProgress(dialog, 5, 200, 0));
        assertEquals("100.0 %", shownProgress(dialog, 6, 100, 0));
        assertEquals("62.5 %", shownProgress(dialog, 4, 100, 62.5));
        assertTrue(((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString().startsWith("Please wait, "));
    }

    private static List<String> selected(Dialog dialog) {
        List<String> parts = new ArrayList<>();
        // Chosen parts are drawn in semi_red, and any other color counts as not chosen.
        int red = dialog.getContext().getResources().getColor(R.color.semi_red);
        int[] ids = {R.id.btn_orig1, R.id.btn_rev1, R.id.btn_orig2, R.id.btn_rev2};
        String[] names = {"orig1", "rev1", "orig2", "rev2"};
        for (int i = 0; i < ids.length; i++) {
            if (((Button) dialog.findViewById(ids[i])).getCurrentTextColor() == red) {
                parts.add(names[i]);
            }
        }
        return parts;
    }

    @Test
    public void partChoiceKeepsAReversedPartAndCompletesPairs() throws Exception {
        VideoCutActivity cutter = RenderTest.openCutter(context, clip);
        cutter.findViewById(R.id.btn_create).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog opens with only rev1 chosen.
        assertEquals(List.of("rev1"), selected(dialog));

        // Tapping the only chosen reversed part leaves it chosen, because one reversed part must
        // always remain.
        dialog.findViewById(R.id.btn_rev1).performClick();
        assertEquals(List.of("rev1"), selected(dialog));
        // Choosing rev2 also brings in orig2, completing the second pair.
        dialog.findViewById(R.id.btn_rev2).performClick();
        assertEquals(List.of("rev1", "orig2", "rev2"), selected(dialog));
        // Dropping rev1 is now allowed, because rev2 still holds.
        dialog.findViewById(R.id.btn_rev1).performClick();
        assertEquals(List.of("orig2", "rev2"), selected(dialog));
        // orig1 brings rev1 back with it, and rev2 can then be dropped while orig2 stays.
        dialog.findViewById(R.id.btn_orig1).performClick();
        dialog.findViewById(R.id.btn_rev2).performClick();
        assertEquals(List.of("orig1", "rev1", "orig2"), selected(dialog));

        // The in-place box shows its own panel; unchecking it hides the panel again and resets the
        // choice to rev1 alone.
        dialog.findViewById(R.id.chk_implace).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_implace).getVisibility());
        dialog.findViewById(R.id.chk_implace).performClick();
        assertEquals(List.of("rev1"), selected(dialog));
        assertEquals(View.GONE, dialog.findViewById(R.id.lyt_implace).getVisibility());

        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and leaves the cutter's window touchable again.
        assertEquals(0, cutter.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
}
