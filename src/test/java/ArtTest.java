/*
 * Checks the art against the main sources: regexes collect every literal name passed to loadImage
 * and createPlayer, each image must load and be at least the size listed in SIZES, and each sound
 * must exist as a .wav resource.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// every picture and sound the code asks for is there, and each picture holds the largest frame drawn from it
public class ArtTest {
    // name, then the width and height the screens draw from it: frame size × the highest frame used
    static final String[] SIZES = {
        "waiting 16 16", "game_text_bg 166 52", "game_text_arrow 10 5", "game_magic_bg 168 28",
        "game_title_icon 44 120", "room_ready 12 12", "push_button 22 64", "game_over_word 57 45",
        "game_over_team 49 104", "game_over_nike 10 10", "room_arrow 10 34", "game_over_select_bg 166 64",
        "room_chair_small 40 240", "game_team 12 124", "small_number 8 100", "game_fail 34 34",
        "game_score_bg 30 25", "game_team_ball 17 68", "room_face 34 272", "room_select 10 10",
        "ddz_bg 240 320", "ddz_game_button 21 84", "ddz_pass 30 16", "ddz_card 28 136", "ddz_card_color 11 48",
        "ddz_card_number 7 252", "ddz_landlord 34 34", "ddz_arrow 8 8", "ddz_number 9 80", "ddz_timer 15 240",
        "ddz_light 26 26", "ddz_call_score 42 100", "ddz_play_card 54 75", "ddz_bid_title 30 6", "ddz_resume 70 24",
        "ddp_bg 240 320", "ddp_animal 26 910", "ddp_button 21 84", "ddp_selector 26 78", "ddp_magic 16 80",
        "ddp_magic_small 11 110", "ddp_combo_number 20 660",
        "llk_bg 240 320", "llk_game_selector 26 78", "llk_magic 16 80", "llk_magic_small 11 110",
        "llk_game_button 21 84", "llk_tile 22 704", "llk_vanish 22 132",
        "els_bg 240 320", "els_magic 16 80", "els_magic_small 12 120", "els_game_button 21 84",
        "els_number 5 50", "els_tetris_block 12 84",
    };

    /**
     * Reads each file directly in src/main/java, relative to the working directory, and collects
     * group 1 of every match into a sorted set, so repeats count once; only literal names are
     * found, such as room_face from loadImage("room_face").
     */
    static TreeSet<String> asked(String pattern) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        Pattern call = Pattern.compile(pattern);
        try (Stream<Path> files = Files.list(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher m = call.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        return names;
    }

    @Test
    public void everyImageTheCodeLoadsIsThereAndLargeEnough() throws Exception {
        Hall.start();
        Map<String, int[]> sizes = new HashMap<>();
        for (String line : SIZES) {
            String[] parts = line.split(" ");
            // Each entry splits on spaces into name, width and height: "ddz_card 28 136" gives 28
            // by 136.
            sizes.put(parts[0], new int[]{Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
        }
        TreeSet<String> names = asked("loadImage\\(\"([^\"]*)\"\\)");
        for (String name : names) {
            int[] size = sizes.get(name);
            // An image loaded in the code but absent from SIZES fails here, so the table must grow
            // with new images.
            assertNotNull("no size known for " + name, size);
            Image image = GameCanvas.loadImage(name);
            assertNotNull("missing " + name, image);
            // Larger images pass; only a side smaller than the listed one fails.
            assertTrue(name + " too small", image.getWidth() >= size[0] && image.getHeight() >= size[1]);
        }
    }

    @Test
    public void everySoundTheCodePlaysIsThere() throws Exception {
        // This pattern stops at the closing quote, so calls with more arguments, such as
        // createPlayer("music", 1), still match; the lookup uses the same /name.wav path that
        // createPlayer builds.
        for (String name : asked("createPlayer\\(\"([^\"]*)\"")) {
            assertNotNull("missing " + name, ArtTest.class.getResource("/" + name + ".wav"));
        }
    }
}
