package com.renvaro.common;

public final class R {

	public static final class string {
		private string() {
		}

		public static final int app_name = 2131820599;
		public static final int common_unvalidatedServiceLocation = 2131820831;
		public static final int list_item_icon_contentDescription = 2131820957;
	}

	public static final class color {
		private color() {
		}

		public static final int primary_blue = 2131100463;
		public static final int primary_light_blue = 2131100466;
		public static final int primary_light_pastel_blue = 2131100467;
		public static final int primary_pastel_blue = 2131100470;
		public static final int secondary_gray = 2131100484;
		public static final int secondary_light_gray = 2131100485;
		public static final int secondary_medium_gray = 2131100486;
		public static final int secondary_red = 2131100487;
		public static final int secondary_very_light_gray = 2131100492;
	}

	private R() {
	}
}
