package rm.com.audiowave;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int animateExpansion = 2130968632;
        public static final int chunkHeight = 2130968782;
        public static final int chunkRadius = 2130968783;
        public static final int chunkSpacing = 2130968784;
        public static final int chunkWidth = 2130968785;
        public static final int minChunkHeight = 2130969186;
        public static final int progress = 2130969249;
        public static final int waveColor = 2130969459;

        private attr() {
        }
    }

    public static final class styleable {
        public static final int AudioWaveView_animateExpansion = 0;
        public static final int AudioWaveView_chunkHeight = 1;
        public static final int AudioWaveView_chunkRadius = 2;
        public static final int AudioWaveView_chunkSpacing = 3;
        public static final int AudioWaveView_chunkWidth = 4;
        public static final int AudioWaveView_minChunkHeight = 5;
        public static final int AudioWaveView_progress = 6;
        public static final int AudioWaveView_waveColor = 7;
        public static final int[] AudioWaveView = new int[]{2130968632, 2130968782, 2130968783, 2130968784, 2130968785, 2130969186, 2130969249, 2130969459};

        private styleable() {
        }
    }
}
