package ru.eltalor.mobile;

public final class R {
	private R() { }
	
	public static final class drawable {
		public static int direct_code = 0x7f040013;
		
		private drawable() { }
	}
}
