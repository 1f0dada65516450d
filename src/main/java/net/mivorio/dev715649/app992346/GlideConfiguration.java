package net.mivorio.dev715649.app992346;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	@Override
	public final void a(f_2 builder) {
		// PREFER_ARGB_8888 asks for four bytes per pixel, trading memory for colour depth.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
