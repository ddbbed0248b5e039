/*
 * Shows the extra-video layout; setting it is all this activity does.
 */
package video.format.converter.view;

import android.app.Activity;
import android.os.Bundle;

import com.mivoro.revertvideo.R;

public class ExtraVideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extra_video);
	}

}
