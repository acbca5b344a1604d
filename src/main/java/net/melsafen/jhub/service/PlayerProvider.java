package net.melsafen.jhub.service;

import android.content.Context;

import d.b.a.b.b4.k;
import d.b.a.b.c4.x;
import d.b.a.b.r3.p;
import d.b.a.b.s1;
import d.b.a.b.y1;

public class PlayerProvider {

	private static y1 player = null;

	// the player is built once and shared
	public static y1 getPlayer(Context context) {
		// Later calls return the existing player, and their context goes unused.
		if (player == null) {
			x bandwidthMeter = x.a(context);

			k dataSourceFactory = new k(context);
			s1.a builder = new s1.a();
			builder.a(50000, 50000, 1000, 2000);

			y1.b_2 playerBuilder = new y1.b_2(context);
			playerBuilder.a(dataSourceFactory);
			playerBuilder.a(bandwidthMeter);
			playerBuilder.a(builder.a());

			player = playerBuilder.a();

			p.b_2 pa = new p.b_2();
			pa.d(1);
			pa.b(2);

			p audioAtrributes = pa.a();
			player.a(audioAtrributes, true);
			player.b(1);

		}
		return player;
	}
}
