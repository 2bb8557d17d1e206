/*
 * Turns chat text written with named tags such as <red>, & codes, <gradient:...>, <pattern:...>
 * and <rainbow> tags, and &#RRGGBB or #RRGGBB hex codes into Minecraft section-sign codes. It
 * applies these steps in a fixed order and caches results for calls that pass no ignored tags.
 * Each emitted color is either the 14-character §x hex form or, when the lazily cached server
 * version check says hex is unsupported, the nearest of the sixteen legacy colors. That nearest
 * color is found by squared RGB distance over palette arrays built once in the static initializer.
 * Ignored-tag lists let callers carry chosen literal tags untouched through coloring and
 * stripping. The remaining helpers strip, truncate, wrap, de-shout and de-repeat text, and send
 * action bars or sender-tagged chat messages, using reflection where the plain API call fails or
 * is absent.
 */
package net.ixlanor.quickchat.utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

/**
 * Utility class for color processing and text manipulation
 */
public class ColorUtils {
   /**
    * Matches either "&#" or "#" followed by exactly six hex digits; group 1 is the digits alone.
    * It is shared by convertHexCodes, getLastHexColor and reduceRepeatedCharacters.
    */
   private static final Pattern hexPattern = Pattern.compile("(?i)(?:&#|#)([A-Fa-f0-9]{6})");
   /**
    * Group 1 is the stop list (word characters, '#', ':' and ','), and group 2 is the inner text.
    * The inner group is non-greedy, so a match ends at the first closing tag and same-kind tags do
    * not nest.
    */
   private static final Pattern gradientPattern = Pattern.compile("(?i)<gradient:([#\\w:,]+)>(.*?)</gradient>");
   /**
    * Group 1 is the inner text up to the first closing rainbow tag.
    */
   private static final Pattern rainbowPattern = Pattern.compile("(?i)<rainbow>(.*?)</rainbow>");
   /**
    * Same shape as the gradient pattern, but its colors are cycled per character instead of
    * blended.
    */
   private static final Pattern patternTagPattern = Pattern.compile("(?i)<pattern:([#\\w:,]+)>(.*?)</pattern>");
   /**
    * Maps tag names such as "red" or "bold" to their § codes for replaceTagTokens. Because this is
    * a HashMap, the order in which tags are replaced is not fixed.
    */
   private static final Map<String, String> legacyCodeMap = new HashMap<>();
   /**
    * Holds the RGB value of each of the sixteen chat colors. It resolves named color tokens and is
    * the source the palette arrays are copied from.
    */
   private static final Map<ChatColor, Color> chatColorRgbMap = new HashMap<>();

   /**
    * Maps raw input to colorized output, filled only by calls without ignored tags. It is cleared
    * wholesale once it grows past 2000 entries.
    */
   private static final Map<String, String> colorizeCache = new ConcurrentHashMap<>();
   /**
    * Keyed by hex digits with any leading '#' removed; the value is a lowercase ChatColor name. It
    * is cleared wholesale once it grows past 512 entries.
    */
   private static final Map<String, String> hexNameCache = new ConcurrentHashMap<>(64, 0.75f, 2);

   /**
    * These four arrays are parallel: index i holds a palette color and its red, green and blue
    * channels. The nearest-color loops read plain ints here instead of calling Color getters on
    * each step.
    */
   private static ChatColor[] paletteChatColors;
   private static int[] paletteReds;
   private static int[] paletteGreens;
   private static int[] paletteBlues;

   /**
    * Stays null until the first isSupportsHex call, then holds that answer for the life of the
    * class; clearColorCache does not reset it.
    */
   private static Boolean supportsHexCache = null;

   /**
    * Seven stops from red to violet, passed to the gradient code so a rainbow spans the whole
    * tagged text whatever its length.
    */
   private static final Color[] rainbowColors = new Color[] {
         new Color(255, 0, 0), new Color(255, 127, 0), new Color(255, 255, 0),
         new Color(0, 255, 0), new Color(0, 0, 255), new Color(75, 0, 130),
         new Color(148, 0, 211)
   };

   /**
    * The reflective Player.Spigot.sendMessage(UUID, BaseComponent[]) handle stays null if the
    * lookup failed. reflectionChecked makes that lookup run at most once, so a failed lookup is
    * never retried.
    */
   private static java.lang.reflect.Method playerSendMessageUuidMethod = null;
   private static boolean reflectionChecked = false;

   /**
    * Returns "" for null or empty text. The cache is read and written only when no ignored tags
    * are given, because the ignored list changes the output for the same input.
    */
   public static String colorize(String text, List<String> ignoredLegacyTags) {
      if (text == null || text.isEmpty()) {
         return "";
      } else {
         if (ignoredLegacyTags == null || ignoredLegacyTags.isEmpty()) {
            String cached = colorizeCache.get(text);
            if (cached != null) {
               return cached;
            }
         }

         String processed = colorizeInternal(text, ignoredLegacyTags);
         if (ignoredLegacyTags == null || ignoredLegacyTags.isEmpty()) {
            // Clearing happens before the put, so the map holds at most 2001 entries.
            if (colorizeCache.size() > 2000) {
               colorizeCache.clear();
            }

            colorizeCache.put(text, processed);
         }

         return processed;
      }
   }

   public static String colorize(String text) {
      return colorize(text, null);
   }

   /**
    * The order matters. Named tags become § codes, and & codes are translated before the gradient,
    * pattern and rainbow steps, so those steps see § codes in their inner text and carry them.
    * "&#" survives the & translation because '#' is not a code character, and is handled only by
    * the final hex step.
    */
   private static String colorizeInternal(String text, List<String> ignoredLegacyTags) {
      text = replaceTagTokens(text, ignoredLegacyTags);
      text = ChatColor.translateAlternateColorCodes('&', text);
      text = applyGradientTags(text, ignoredLegacyTags);
      text = applyPatternTags(text, ignoredLegacyTags);
      text = applyRainbowTags(text, ignoredLegacyTags);
      text = convertHexCodes(text);
      return text;
   }

   /**
    * Each pattern tag with at least one valid color has its inner text colored by cycling through
    * the colors. With no valid colors the tags are dropped and the inner text stays plain.
    * quoteReplacement keeps any '$' or '\' in user text from being read as group references.
    */
   private static String applyPatternTags(String text, List<String> ignoredLegacyTags) {
      Matcher matcher = patternTagPattern.matcher(text);
      StringBuffer sb = new StringBuffer();

      while (matcher.find()) {
         String colorsPart = matcher.group(1);
         String inner = matcher.group(2);
         java.util.List<Color> colors = parseColorList(colorsPart);
         if (colors.isEmpty()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(inner));
         } else {
            String replacement = applyColorCycle(inner, colors, ignoredLegacyTags);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
         }
      }

      matcher.appendTail(sb);
      return sb.toString();
   }

   /**
    * Walks the text once, keeping the active formatting codes and any color carried in from the
    * text. Characters under a carried color keep it, and other characters take the next cycle
    * color. For example, with [red, blue] the text "ab c" gives a=red, b=blue, the space red, and
    * c red, because whitespace is colored but does not advance the cycle.
    */
   private static String applyColorCycle(String text, List<Color> colors, List<String> ignoredLegacyTags) {
      if (text.isEmpty()) {
         return "";
      } else {
         StringBuilder sb = new StringBuilder();
         char[] chars = text.toCharArray();
         int length = chars.length;
         int colorIndex = 0;
         String activeFormatting = "";
         String activeCarriedColor = null;
         boolean colorAlreadyAppended = false;

         for(int i = 0; i < length; ++i) {
            int ignoredLength;
            if (ignoredLegacyTags != null) {
               ignoredLength = 0;
               for (String tag : ignoredLegacyTags) {
                  if (tag != null && !tag.isEmpty()) {
                     // The match is case-insensitive, but the tag is copied exactly as it appears
                     // in the text. i is left on the tag's last character so the loop's ++i steps
                     // past it.
                     String substr = text.substring(i);
                     if (substr.toLowerCase().startsWith(tag.toLowerCase())) {
                        sb.append(text.substring(i, i + tag.length()));
                        i += tag.length() - 1;
                        ignoredLength = tag.length();
                        break;
                     }
                  }
               }

               if (ignoredLength > 0) {
                  continue;
               }
            }

            // A § code is consumed here and not copied at once; it is re-emitted before the next
            // visible character. "§x" counts as a hex color only when all 14 characters (§x plus
            // six §digit pairs) fit, which needs i + 13 < length.
            if (chars[i] == '§' && i + 1 < length) {
               char colorChar = chars[i + 1];
               if (Character.toLowerCase(colorChar) == 'x' && i + 13 < length) {
                  activeCarriedColor = text.substring(i, i + 14);
                  colorAlreadyAppended = false;
                  activeFormatting = "";
                  i += 13;
               } else if (isFormatChar(colorChar)) {
                  // Formatting codes accumulate without duplicates. Resetting colorAlreadyAppended
                  // makes the carried color and the enlarged formatting set be written again
                  // before the next character.
                  if (activeFormatting.indexOf(colorChar) == -1) {
                     activeFormatting += "§" + colorChar;
                  }

                  colorAlreadyAppended = false;
                  ++i;
               } else if (colorChar == 'r') {
                  activeFormatting = "";
                  activeCarriedColor = null;
                  ++i;
               } else {
                  // Any other code character is treated as a plain color, and the formatting is
                  // cleared the way a color code clears it on the client.
                  activeCarriedColor = "§" + colorChar;
                  colorAlreadyAppended = false;
                  activeFormatting = "";
                  ++i;
               }
            } else if (activeCarriedColor != null) {
               // A carried color and its formatting are written once per run, not per character.
               // colorIndex still advances, so the cycle picks up by position when the run ends.
               if (!colorAlreadyAppended) {
                  sb.append(activeCarriedColor);
                  sb.append(activeFormatting);
                  colorAlreadyAppended = true;
               }

               sb.append(chars[i]);
               if (!Character.isWhitespace(chars[i])) {
                  ++colorIndex;
               }
            } else {
               // The formatting is appended after the color code because a color code resets
               // formatting on the client.
               Color cycleColor = colors.get(colorIndex % colors.size());
               if (isSupportsHex()) {
                  sb.append(toHexCodes(cycleColor));
               } else {
                  String legacyColor = nearestLegacyCode(toHexString(cycleColor));
                  sb.append(legacyColor);
               }

               sb.append(activeFormatting);
               sb.append(chars[i]);
               if (!Character.isWhitespace(chars[i])) {
                  ++colorIndex;
               }
            }
         }

         return sb.toString();
      }
   }

   /**
    * Case-insensitive test for the formatting codes k through o; 'r' is handled separately by the
    * callers.
    */
   private static boolean isFormatChar(char c) {
      return "klmno".indexOf(Character.toLowerCase(c)) != -1;
   }

   /**
    * Returns the text untouched when it has no '<'. Otherwise it replaces each known opening tag
    * with its code unless that exact tag, compared case-insensitively, is in the ignored list. Tag
    * matching itself is case-sensitive, so "<RED>" is left as is. Only the five long format names
    * close with §r; every other closing tag is deleted.
    */
   private static String replaceTagTokens(String text, List<String> ignoredLegacyTags) {
      if (!text.contains("<")) {
         return text;
      } else {
         for (Map.Entry<String, String> entry : legacyCodeMap.entrySet()) {
            String openingTagRaw = "<" + entry.getKey() + ">";
            String closingTagRaw = "</" + entry.getKey() + ">";
            if (text.contains(openingTagRaw)) {
               boolean ignored = false;
               if (ignoredLegacyTags != null) {
                  for (String tag : ignoredLegacyTags) {
                     if (tag != null && tag.equalsIgnoreCase(openingTagRaw)) {
                        ignored = true;
                        break;
                     }
                  }
               }

               if (!ignored) {
                  text = text.replace(openingTagRaw, entry.getValue());
               }
            }

            if (text.contains(closingTagRaw)) {
               if (!entry.getKey().equals("bold") && !entry.getKey().equals("italic") && !entry.getKey().equals("underlined") && !entry.getKey().equals("strikethrough") && !entry.getKey().equals("obfuscated")) {
                  text = text.replace(closingTagRaw, "");
               } else {
                  text = text.replace(closingTagRaw, "§r");
               }
            }
         }

         return text;
      }
   }

   /**
    * Each match becomes "§x" followed by one §digit pair per hex digit, or the nearest legacy code
    * when hex is unsupported. The replacement holds only § and hex digits, so it needs no quoting.
    */
   private static String convertHexCodes(String text) {
      Matcher matcher = hexPattern.matcher(text);
      StringBuffer sb = new StringBuffer();

      while(matcher.find()) {
         String hex = matcher.group(1);
         String replacement;
         if (isSupportsHex()) {
            StringBuilder hexCode = new StringBuilder("§x");

            for(char c : hex.toCharArray()) {
               hexCode.append("§").append(c);
            }

            replacement = hexCode.toString();
         } else {
            replacement = nearestLegacyCode(hex);
         }

         matcher.appendReplacement(sb, replacement);
      }

      matcher.appendTail(sb);
      return sb.toString();
   }

   /**
    * Tags with fewer than two valid stops lose their tags and keep the inner text plain, since a
    * blend needs two ends.
    */
   private static String applyGradientTags(String text, List<String> ignoredLegacyTags) {
      Matcher matcher = gradientPattern.matcher(text);
      StringBuffer sb = new StringBuffer();

      while(matcher.find()) {
         String colorsPart = matcher.group(1);
         String inner = matcher.group(2);
         java.util.List<Color> colors = parseColorList(colorsPart);
         if (colors.size() < 2) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(inner));
         } else {
            String replacement = applyGradientText(inner, colors, ignoredLegacyTags);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
         }
      }

      matcher.appendTail(sb);
      return sb.toString();
   }

   /**
    * Tokens are separated by ':' only. Tokens that do not parse are dropped silently, so the list
    * may be shorter than the token count or empty.
    */
   private static java.util.List<Color> parseColorList(String colorsPart) {
      String[] parts = colorsPart.split(":");
      java.util.List<Color> colors = new java.util.ArrayList<>();

      for(String part : parts) {
         Color color = parseColorToken(part);
         if (color != null) {
            colors.add(color);
         }
      }

      return colors;
   }

   /**
    * Tries a ChatColor name first, ignoring case and underscores, so "darkred", "DARK_RED" and
    * "dark_red" all give (170, 0, 0). Otherwise it reads six hex digits with an optional '#', so
    * "#FFAA00" gives (255, 170, 0). Anything else, such as "bad", yields null.
    */
   private static Color parseColorToken(String token) {
      String t = token.trim();

      for (Map.Entry<ChatColor, Color> e : chatColorRgbMap.entrySet()) {
         String constName = e.getKey().name().replace("_", "");
         if (constName.equalsIgnoreCase(t.replace("_", ""))) {
            return e.getValue();
         }
      }

      if (t.startsWith("#")) {
         t = t.substring(1);
      }

      if (t.length() == 6) {
         try {
            int r = Integer.parseInt(t.substring(0, 2), 16);
            int gr = Integer.parseInt(t.substring(2, 4), 16);
            int b = Integer.parseInt(t.substring(4, 6), 16);
            return new Color(r, gr, b);
         } catch (Exception e) {
         }
      }

      if (t.equalsIgnoreCase("red")) {
         return chatColorRgbMap.get(ChatColor.RED);
      } else if (t.equalsIgnoreCase("blue")) {
         return chatColorRgbMap.get(ChatColor.BLUE);
      } else {
         return null;
      }
   }

   /**
    * Makes two passes. The first counts visible characters, skipping § code pairs and 14-character
    * §x runs and counting each ignored tag by its full length. The second assigns each visible
    * character its spot along the blend, including characters under a carried color, so the
    * gradient resumes in the right place after them. Whitespace counts as visible here, unlike in
    * the color cycle.
    */
   private static String applyGradientText(String text, java.util.List<Color> colors, List<String> ignoredLegacyTags) {
      if (text.isEmpty()) {
         return "";
      } else {
         StringBuilder sb = new StringBuilder();
         char[] chars = text.toCharArray();
         int length = chars.length;
         int visibleLength = 0;

         for (int k = 0; k < length; k++) {
            if (ignoredLegacyTags != null) {
               boolean ignored = false;
               for (String tag : ignoredLegacyTags) {
                  if (tag != null && !tag.isEmpty()) {
                     if (text.substring(k).toLowerCase().startsWith(tag.toLowerCase())) {
                        // Ignored tags add their full length in both passes, so the visible count
                        // and the running index stay aligned.
                        visibleLength += tag.length();
                        k += tag.length() - 1;
                        ignored = true;
                        break;
                     }
                  }
               }
               if (ignored) continue;
            }

            // A lone § at the very end is counted as visible, because there is no code character
            // after it.
            if (chars[k] == '§' && k + 1 < length) {
               char next = chars[k + 1];
               if (Character.toLowerCase(next) == 'x' && k + 13 < length) {
                  k += 13;
               } else {
                  k++;
               }
            } else {
               visibleLength++;
            }
         }

         int currentVisibleIndex = 0;
         String activeFormatting = "";
         String activeCarriedColor = null;
         boolean colorAlreadyAppended = false;

         for (int i = 0; i < length; ++i) {
            if (ignoredLegacyTags != null) {
               boolean ignored = false;
               for (String tag : ignoredLegacyTags) {
                  if (tag != null && !tag.isEmpty()) {
                     if (text.substring(i).toLowerCase().startsWith(tag.toLowerCase())) {
                        sb.append(text.substring(i, i + tag.length()));
                        // The running index advances by the tag length, matching what the first
                        // pass counted.
                        currentVisibleIndex += tag.length();
                        i += tag.length() - 1;
                        ignored = true;
                        break;
                     }
                  }
               }
               if (ignored) continue;
            }

            char currentChar = chars[i];
            if (currentChar == '§' && i + 1 < length) {
               char colorChar = chars[i + 1];
               if (Character.toLowerCase(colorChar) == 'x' && i + 13 < length) {
                  // The whole 14-character §x sequence is kept as the carried color.
                  activeCarriedColor = text.substring(i, i + 14);
                  colorAlreadyAppended = false;
                  activeFormatting = "";
                  i += 13;
               } else if (isFormatChar(colorChar)) {
                  if (activeFormatting.indexOf(colorChar) == -1) {
                     activeFormatting += "§" + colorChar;
                  }
                  colorAlreadyAppended = false;
                  ++i;
               } else if (colorChar == 'r') {
                  activeFormatting = "";
                  activeCarriedColor = null;
                  ++i;
               } else {
                  activeCarriedColor = "§" + colorChar;
                  colorAlreadyAppended = false;
                  activeFormatting = "";
                  ++i;
               }
            } else if (activeCarriedColor != null) {
               if (!colorAlreadyAppended) {
                  sb.append(activeCarriedColor);
                  sb.append(activeFormatting);
                  colorAlreadyAppended = true;
               }
               sb.append(currentChar);
               ++currentVisibleIndex;
            } else {
               // The position maps the running index onto the stops. Math.max keeps a
               // single-character text from dividing by zero. With 2 stops and "abc", the divisor
               // is 2, so a=0.0 (first stop), b=0.5 (midway) and c=1.0. The last visible index
               // always gives stops-1, and endIdx is clamped so it never passes the end of the
               // list.
               float progress = (float) currentVisibleIndex / Math.max(1, visibleLength - 1) * (colors.size() - 1);
               int startIdx = (int) progress;
               int endIdx = Math.min(startIdx + 1, colors.size() - 1);
               float localProgress = progress - startIdx;
               Color gradientColor = interpolateColor(colors.get(startIdx), colors.get(endIdx), localProgress);
               if (isSupportsHex()) {
                  sb.append(toHexCodes(gradientColor));
               } else {
                  String legacyColor = nearestLegacyCode(toHexString(gradientColor));
                  sb.append(legacyColor);
               }
               sb.append(activeFormatting);
               sb.append(currentChar);
               ++currentVisibleIndex;
            }
         }

         return sb.toString();
      }
   }

   /**
    * Blends each channel linearly and truncates toward zero. From (255, 0, 0) to (0, 0, 255) at
    * 0.5, red is 255 - 127.5 = 127.5, which truncates to 127, and blue likewise becomes 127.
    */
   private static Color interpolateColor(Color c1, Color c2, float ratio) {
      int r = (int) (c1.getRed() + ratio * (c2.getRed() - c1.getRed()));
      int g = (int) (c1.getGreen() + ratio * (c2.getGreen() - c1.getGreen()));
      int b = (int) (c1.getBlue() + ratio * (c2.getBlue() - c1.getBlue()));
      return new Color(r, g, b);
   }

   /**
    * Writes one lowercase §digit per nibble, so (255, 170, 0) becomes "§x§f§f§a§a§0§0".
    */
   private static String toHexCodes(Color color) {
      int r = color.getRed();
      int g = color.getGreen();
      int b = color.getBlue();
      return String.format("§x§%x§%x§%x§%x§%x§%x", (r >> 4) & 15, r & 15, (g >> 4) & 15, g & 15, (b >> 4) & 15, b & 15);
   }

   /**
    * Gives six uppercase digits, so (255, 170, 0) becomes "FFAA00", which is the form
    * nearestLegacyCode parses.
    */
   private static String toHexString(Color color) {
      int r = color.getRed();
      int g = color.getGreen();
      int b = color.getBlue();
      return String.format("%02X%02X%02X", r, g, b);
   }

   private static String applyRainbowTags(String text, List<String> ignoredLegacyTags) {
      Matcher matcher = rainbowPattern.matcher(text);
      StringBuffer sb = new StringBuffer();

      while(matcher.find()) {
         String inner = matcher.group(1);
         // Reuses the gradient code with the seven fixed stops, so no color list is parsed for
         // rainbow tags.
         String replacement = applyGradientText(inner, java.util.Arrays.asList(rainbowColors), ignoredLegacyTags);
         matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
      }

      matcher.appendTail(sb);
      return sb.toString();
   }

   /**
    * Tries each pattern on the Bukkit version string, then on the server version, and returns true
    * on the first major.minor at or above the target. For example, "1.20.4-R0.1-SNAPSHOT" reads as
    * 1.20, which meets 1.16. A 1.8.8 string checked against 1.13 fails every pattern and then the
    * substring list, so the result is false. If an exception escapes, the answer falls back to
    * whether the Bungee ChatColor class can be loaded.
    */
   private static boolean isServerVersionAtLeast(int major, int minor) {
      try {
         String bukkitVersion = Bukkit.getBukkitVersion();
         String serverVersion = Bukkit.getServer() != null ? Bukkit.getServer().getVersion() : "";
         Pattern[] patterns = new Pattern[] {
               Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?"),
               Pattern.compile("MC:\\s*(\\d+)\\.(\\d+)"),
               Pattern.compile("git-Bukkit-[a-f0-9]+ \\(MC: (\\d+)\\.(\\d+)(?:\\.(\\d+))?\\)"),
               Pattern.compile("git-Paper-\\d+ \\(MC: (\\d+)\\.(\\d+)(?:\\.(\\d+))?\\)")
         };

         // A failed number parse only skips that pattern; the loop goes on to the remaining
         // patterns and strings.
         for(String v : new String[]{bukkitVersion, serverVersion}) {
            if (v != null) {
               for(Pattern pattern : patterns) {
                  Matcher matcher = pattern.matcher(v);
                  if (matcher.find()) {
                     try {
                        int serverMajor = Integer.parseInt(matcher.group(1));
                        int serverMinor = Integer.parseInt(matcher.group(2));
                        if (serverMajor > major || serverMajor == major && serverMinor >= minor) {
                           return true;
                        }
                     } catch (NumberFormatException ex) {
                     }
                  }
               }
            }
         }

         // This is a second chance based on substrings: any listed release at or above the target
         // that appears anywhere in the combined text counts.
         String combinedVersion = (bukkitVersion + " " + serverVersion).toLowerCase();
         String[] majorVersions = new String[]{"1.16", "1.17", "1.18", "1.19", "1.20", "1.21"};

         for(String supportedVersion : majorVersions) {
            if (combinedVersion.contains(supportedVersion)) {
               String[] parts = supportedVersion.split("\\.");
               if (parts.length >= 2) {
                  int supportedMajor = Integer.parseInt(parts[0]);
                  int supportedMinor = Integer.parseInt(parts[1]);
                  if (supportedMajor > major || supportedMajor == major && supportedMinor >= minor) {
                     return true;
                  }
               }
            }
         }

         return false;
      } catch (Exception e) {
         try {
            Class.forName("net.md_5.bungee.api.ChatColor");
            return true;
         } catch (ClassNotFoundException notFound) {
            return false;
         }
      }
   }

   /**
    * Parses the first six characters as RGB and returns the palette color with the least squared
    * distance, as its § string. "FF0000" is 7225 from DARK_RED (170, 0, 0) but 14450 from RED
    * (255, 85, 85), so it gives "§4". Input too short or not hex gives "§f".
    */
   private static String nearestLegacyCode(String hex) {
      try {
         int r = Integer.parseInt(hex.substring(0, 2), 16);
         int g = Integer.parseInt(hex.substring(2, 4), 16);
         int b = Integer.parseInt(hex.substring(4, 6), 16);
         Color target = new Color(r, g, b);
         int bestDist = Integer.MAX_VALUE;
         ChatColor bestColor = ChatColor.WHITE;
         int tr = target.getRed();
         int tg = target.getGreen();
         int tb = target.getBlue();

         for (int i = 0; i < paletteChatColors.length; i++) {
            int dr = tr - paletteReds[i];
            int dg = tg - paletteGreens[i];
            int db = tb - paletteBlues[i];
            int dist = dr * dr + dg * dg + db * db;
            // Ties keep the earlier palette entry, whose order comes from the map's iteration
            // order. An exact match ends the search at once.
            if (dist < bestDist) {
               bestDist = dist;
               bestColor = paletteChatColors[i];
               if (dist == 0) {
                  break;
               }
            }
         }

         return bestColor.toString();
      } catch (Exception e) {
         return "§f";
      }
   }

   /**
    * Uses the same distance search as nearestLegacyCode but returns the lowercase constant name.
    * hex must not be null. The digits are read as one number of any length, so "abc" becomes (0,
    * 10, 188), whose nearest color is dark_blue. Input that does not parse returns "white" and is
    * not cached.
    */
   public static String approximateHexToChatColorName(String hex) {
      if (hex.startsWith("#")) {
         hex = hex.substring(1);
      }

      String cached = hexNameCache.get(hex);
      if (cached != null) {
         return cached;
      } else {
         try {
            int intValue = Integer.parseInt(hex, 16);
            int r = intValue >> 16 & 255;
            int g = intValue >> 8 & 255;
            int b = intValue & 255;
            int bestDist = Integer.MAX_VALUE;
            ChatColor bestColor = ChatColor.WHITE;

            for (int i = 0; i < paletteChatColors.length; i++) {
               int dr = r - paletteReds[i];
               int dg = g - paletteGreens[i];
               int db = b - paletteBlues[i];
               int dist = dr * dr + dg * dg + db * db;
               if (dist < bestDist) {
                  bestDist = dist;
                  bestColor = paletteChatColors[i];
                  if (dist == 0) {
                     break;
                  }
               }
            }

            String name = bestColor.name().toLowerCase(Locale.ROOT);
            // The cache is cleared before the put, so it holds at most 513 entries.
            if (hexNameCache.size() > 512) {
               hexNameCache.clear();
            }

            hexNameCache.put(hex, name);
            return name;
         } catch (Exception e) {
            return "white";
         }
      }
   }

   /**
    * The version check runs only on the first call; later calls return the stored Boolean.
    */
   public static boolean isSupportsHex() {
      if (supportsHexCache == null) {
         supportsHexCache = isServerVersionAtLeast(1, 16);
      }

      return supportsHexCache;
   }

   /**
    * Returns "" for null or empty text, and the text unchanged on 1.13 or later. Below that it
    * keeps at most 32 visible characters, and § codes do not count toward the limit. For example,
    * "§a" followed by 40 letters is cut after 34 characters.
    */
   public static String safeTruncateTitle(String text) {
      if (text != null && !text.isEmpty()) {
         if (isServerVersionAtLeast(1, 13)) {
            return text;
         } else {
            int maxLength = 32;
            int visibleCount = 0;
            int cut = 0;
            int n = text.length();

            while(cut < n && visibleCount < maxLength) {
               char c = text.charAt(cut);
               if (c == '§' && cut + 1 < n) {
                  char next = text.charAt(cut + 1);
                  if (Character.toLowerCase(next) == 'x' && cut + 13 < n) {
                     cut += 14;
                  } else {
                     cut += 2;
                  }
               } else {
                  ++visibleCount;
                  ++cut;
               }
            }

            // Codes after the 32nd visible character are dropped as well, because the loop stops
            // as soon as the count reaches the limit.
            return cut < n ? text.substring(0, cut) : text;
         }
      } else {
         return "";
      }
   }

   public static String stripColor(String s) {
      return stripColor(s, null);
   }

   /**
    * Returns "" for null. Each ignored tag found in the text is swapped for a NUL-delimited
    * placeholder built from its list index, so the removal steps pass over it. It is then restored
    * using the list's spelling of the tag, not the text's.
    */
   public static String stripColor(String s, List<String> ignoredLegacyTags) {
      if (s == null) {
         return "";
      } else {
         String[] placeholders = null;
         if (ignoredLegacyTags != null && !ignoredLegacyTags.isEmpty()) {
            placeholders = new String[ignoredLegacyTags.size()];
            for (int i = 0; i < ignoredLegacyTags.size(); i++) {
               String tag = ignoredLegacyTags.get(i);
               if (tag != null && !tag.isEmpty()) {
                  if (s.toLowerCase().contains(tag.toLowerCase())) {
                     placeholders[i] = "\0QCPH" + i + "\0";
                     s = replaceIgnoreCase(s, tag, placeholders[i]);
                  }
               }
            }
         }

         // This removes every <...> sequence, known tag or not, then hex codes, then the § codes
         // that ChatColor.stripColor handles.
         String stripped = ChatColor.stripColor(
               s.replaceAll("(?i)<[^>]+>", "")
                     .replaceAll("(?i)(?:&#|#)[A-Fa-f0-9]{6}", "")
         );

         if (placeholders != null) {
            for (int i = 0; i < placeholders.length; i++) {
               if (placeholders[i] != null) {
                  stripped = stripped.replace(placeholders[i], ignoredLegacyTags.get(i));
               }
            }
         }

         return stripped;
      }
   }

   public static String stripUnparsedColors(String s) {
      return stripUnparsedColors(s, null);
   }

   /**
    * Works like stripColor with ignored tags, but removes & codes instead of § codes. That suits
    * raw input that has not been colorized yet.
    */
   public static String stripUnparsedColors(String s, List<String> ignoredLegacyTags) {
      if (s == null) {
         return "";
      } else {
         String[] placeholders = null;
         if (ignoredLegacyTags != null && !ignoredLegacyTags.isEmpty()) {
            placeholders = new String[ignoredLegacyTags.size()];
            for (int i = 0; i < ignoredLegacyTags.size(); i++) {
               String tag = ignoredLegacyTags.get(i);
               if (tag != null && !tag.isEmpty()) {
                  if (s.toLowerCase().contains(tag.toLowerCase())) {
                     placeholders[i] = "\0QCPH" + i + "\0";
                     s = replaceIgnoreCase(s, tag, placeholders[i]);
                  }
               }
            }
         }

         String stripped = s.replaceAll("(?i)<[^>]+>", "")
               .replaceAll("(?i)(?:&#|#)[A-Fa-f0-9]{6}", "")
               .replaceAll("(?i)&[0-9a-fk-orx]", "");

         if (placeholders != null) {
            for (int i = 0; i < placeholders.length; i++) {
               if (placeholders[i] != null) {
                  stripped = stripped.replace(placeholders[i], ignoredLegacyTags.get(i));
               }
            }
         }

         return stripped;
      }
   }

   /**
    * Does case-insensitive replacement while keeping the original case of the text between
    * matches. An empty search is refused, because indexOf would match it at the same place
    * forever.
    */
   private static String replaceIgnoreCase(String text, String search, String replace) {
      if (text == null || search == null || search.isEmpty())
         return text;
      StringBuilder result = new StringBuilder();
      String lowerText = text.toLowerCase();
      String lowerSearch = search.toLowerCase();
      int index = 0;
      int lastIndex = 0;
      // lastIndex moves past each match, so matches never overlap and a replacement is never
      // searched again.
      while ((index = lowerText.indexOf(lowerSearch, lastIndex)) != -1) {
         result.append(text, lastIndex, index);
         result.append(replace);
         lastIndex = index + search.length();
      }
      result.append(text, lastIndex, text.length());
      return result.toString();
   }

   public static String getLastColors(String s) {
      return ChatColor.getLastColors(s);
   }

   /**
    * Returns the last whole match, including its "&#" or "#" prefix, or "" when there is none.
    */
   public static String getLastHexColor(String s) {
      if (s == null || s.isEmpty()) {
         return "";
      } else {
         Matcher matcher = hexPattern.matcher(s);
         String lastHex = "";

         while(matcher.find()) {
            lastHex = matcher.group();
         }

         return lastHex;
      }
   }

   /**
    * Caps each run of one repeated character at maxRepeats. The first character of every run is
    * always kept, so "heeeey" with a limit of 2 gives "heey", and even a limit of 0 keeps one of
    * each. Null input and input of length 1 or less are returned as they are.
    */
   public static String reduceRepeatedCharacters(String input, int maxRepeats) {
      if (input != null && input.length() > 1) {
         StringBuilder result = new StringBuilder();
         char lastChar = input.charAt(0);
         int count = 1;
         result.append(lastChar);

         for(int i = 1; i < input.length(); ++i) {
            char currentChar = input.charAt(i);
            // A #RRGGBB color is copied whole, so "#ff0000" keeps its six digits.
            if (currentChar == '#' && hexPattern.matcher(input).region(i, input.length()).lookingAt()) {
               result.append(input, i, i + 7);
               i += 6;
               // The run restarts from the last hex digit, so that digit repeated right after the
               // color counts as its second occurrence.
               lastChar = input.charAt(i);
               count = 1;
            } else if (currentChar == lastChar) {
               ++count;
               if (count <= maxRepeats) {
                  result.append(currentChar);
               }
            } else {
               lastChar = currentChar;
               count = 1;
               result.append(currentChar);
            }
         }

         return result.toString();
      } else {
         return input;
      }
   }

   /**
    * Counts only visible characters; a '§' or '&' and the character after it are skipped. When the
    * count reaches lineWidth, the line breaks at the last space if that space lies past half of
    * the buffer (codes included), or else breaks hard. For example, "hello big world" at width 10
    * gives "hello big" and "world".
    */
   public static List<String> wrapText(String text, int lineWidth) {
      List<String> lines = new ArrayList<>();
      if (text == null || text.isEmpty()) {
         return lines;
      } else {
         StringBuilder currentLine = new StringBuilder();
         int currentLength = 0;
         String lastColors = "";
         boolean formatting = false;

         for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c != '\u00a7' && c != '&') {
               if (formatting) {
                  formatting = false;
                  currentLine.append(c);
               } else {
                  currentLine.append(c);
                  ++currentLength;
                  if (currentLength >= lineWidth) {
                     int lastSpace = currentLine.lastIndexOf(" ");
                     if (lastSpace != -1 && lastSpace > currentLine.length() / 2) {
                        String lineToAdd = currentLine.substring(0, lastSpace);
                        String carryOver = currentLine.substring(lastSpace + 1);
                        lines.add(lineToAdd);
                        // The last § colors of the finished line start the next line. Only § codes
                        // are found here, so & codes do not carry over.
                        lastColors = ChatColor.getLastColors(lineToAdd);
                        if (lastColors.isEmpty()) {
                           lastColors = getLastColors(lineToAdd);
                        }

                        currentLine = new StringBuilder(lastColors + carryOver);
                        // The new count covers only the carried-over text, not the prefixed color
                        // codes. The space at the break is dropped.
                        currentLength = ChatColor.stripColor(carryOver).length();
                     } else {
                        lines.add(currentLine.toString());
                        lastColors = ChatColor.getLastColors(currentLine.toString());
                        currentLine = new StringBuilder(lastColors);
                        currentLength = 0;
                     }
                  }
               }
            } else {
               formatting = true;
               currentLine.append(c);
            }
         }

         // A trailing line is kept only if it holds more than the carried color prefix.
         if (currentLine.length() > lastColors.length()) {
            lines.add(currentLine.toString());
         }

         return lines;
      }
   }

   /**
    * Lowercases the whole message when the share of uppercase letters reaches threshold percent,
    * but only when its total length, counting all characters, is at least minLength. Null is
    * returned as is, as is text with no letters.
    */
   public static String convertUppercase(String message, int threshold, int minLength) {
      if (message != null && message.length() >= minLength) {
         int uppercaseCount = 0;
         int letterCount = 0;
         char[] chars = message.toCharArray();

         for (char c : chars) {
            if (Character.isLetter(c)) {
               ++letterCount;
               if (Character.isUpperCase(c)) {
                  ++uppercaseCount;
               }
            }
         }

         if (letterCount == 0) {
            return message;
         } else {
            // The percentage is truncated by integer division. "HELLO world" has 5 uppercase
            // letters out of 10, giving 50, so a threshold of 50 lowercases it.
            int uppercasePercentage = uppercaseCount * 100 / letterCount;
            return uppercasePercentage >= threshold ? message.toLowerCase() : message;
         }
      } else {
         return message;
      }
   }

   /**
    * Calling this also triggers the one-time version check if it has not run yet.
    */
   public static String getServerVersionInfo() {
      return "Hex Support: " + isSupportsHex();
   }

   /**
    * Empties both caches. The stored hex-support answer is kept.
    */
   public static void clearColorCache() {
      colorizeCache.clear();
      hexNameCache.clear();
   }

   public static String getCacheStats() {
      return "Color: " + colorizeCache.size() + ", HexLegacy: " + hexNameCache.size();
   }

   /**
    * Does nothing for a null player or null text. It colorizes the text and sends it through the
    * Bungee chat API. Any Throwable there, including errors from missing API classes or methods,
    * leads to a reflective path into server internals. If that path also fails, the message is
    * silently not sent.
    */
   public static void sendActionbar(org.bukkit.entity.Player player, String text) {
      if (player != null && text != null) {
         String msg = colorize(text);

         try {
            net.md_5.bungee.api.chat.BaseComponent[] comps = net.md_5.bungee.api.chat.TextComponent
                  .fromLegacyText(msg);
            player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, comps);
         } catch (Throwable ignored) {
            try {
               // The version-specific class names are built from the last dot-separated segment of
               // the server class's package name.
               String packageName = Bukkit.getServer().getClass().getPackage().getName();
               String version = packageName.substring(packageName.lastIndexOf(".") + 1);
               Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
               Object craftPlayer = craftPlayerClass.cast(player);
               Object nmsPlayer = craftPlayerClass.getMethod("getHandle").invoke(craftPlayer);
               Object connection = nmsPlayer.getClass().getField("playerConnection").get(nmsPlayer);
               Class<?> chatComponentTextClass = Class.forName("net.minecraft.server." + version + ".ChatComponentText");
               Class<?> chatBaseComponentClass = Class.forName("net.minecraft.server." + version + ".IChatBaseComponent");
               Object comp = chatComponentTextClass.getConstructor(String.class).newInstance(msg);
               Object packet = Class.forName("net.minecraft.server." + version + ".PacketPlayOutChat")
                     .getConstructor(chatBaseComponentClass, byte.class).newInstance(comp, (byte) 2);
               connection.getClass().getMethod("sendPacket", Class.forName("net.minecraft.server." + version + ".Packet")).invoke(connection, packet);
            } catch (Throwable ignored2) {
            }
         }

      }
   }

   /**
    * Returns at once for a null player or component. When the manager returned by
    * getAntiPopupManager exists and is enabled, the message goes out without a sender UUID. Any
    * error while reaching the plugin, its manager or its config counts as disabled, or as no
    * debug.
    */
   public static void sendMessageWithSender(org.bukkit.entity.Player player, UUID senderUuid, net.md_5.bungee.api.chat.BaseComponent component) {
      if (player == null || component == null)
         return;

      boolean antiPopupActive = false;
      try {
         net.ixlanor.quickchat.Quickchat plugin = net.ixlanor.quickchat.Quickchat.getInstance();
         unnamed.AntiPopup anti = plugin.getAntiPopupManager();
         if (anti != null && anti.isEnabled()) {
            antiPopupActive = true;
         }
      } catch (Throwable ignored) {
      }

      if (antiPopupActive) {
         player.spigot().sendMessage(component);
         return;
      }

      boolean debug = false;
      try {
         debug = net.ixlanor.quickchat.Quickchat.getInstance().getConfigManager().isDebugEnabled();
      } catch (Throwable ignored) {
      }

      if (debug) {
         Bukkit.getLogger().info("[Quickchat Debug] Attempting to send chat packet to " + player.getName() + " with sender UUID: " + senderUuid);
      }

      // The lookup happens only on the first call. After a failure the handle stays null and later
      // calls go straight to the plain send.
      if (!reflectionChecked) {
         try {
            playerSendMessageUuidMethod = org.bukkit.entity.Player.Spigot.class.getMethod("sendMessage", UUID.class, net.md_5.bungee.api.chat.BaseComponent[].class);
            if (debug) {
               Bukkit.getLogger().info("[Quickchat Debug] Reflection successfully found Player.Spigot.sendMessage(UUID, BaseComponent[])");
            }
         } catch (NoSuchMethodException e) {
            if (debug) {
               Bukkit.getLogger().info("[Quickchat Debug] Reflection failed: Player.Spigot.sendMessage(UUID, BaseComponent[]) not found (legacy version)");
            }
         }
         reflectionChecked = true;
      }

      // The UUID form is used only when the method exists and a sender UUID is given. If the call
      // throws, the plain send below runs instead.
      if (playerSendMessageUuidMethod != null && senderUuid != null) {
         try {
            playerSendMessageUuidMethod.invoke(player.spigot(), senderUuid, new net.md_5.bungee.api.chat.BaseComponent[]{component});
            if (debug) {
               Bukkit.getLogger().info("[Quickchat Debug] Message successfully sent via reflection with UUID.");
            }
            return;
         } catch (Throwable e) {
            if (debug) {
               Bukkit.getLogger().warning("[Quickchat Debug] Reflection invoke failed: " + e.getMessage());
            }
         }
      }

      if (debug) {
         Bukkit.getLogger().info("[Quickchat Debug] Falling back to standard recipient.spigot().sendMessage(BaseComponent)");
      }
      player.spigot().sendMessage(component);
   }

   static {
      // These RGB values decide both the named stop colors and which legacy color is nearest for
      // any hex value.
      chatColorRgbMap.put(ChatColor.BLACK, new Color(0, 0, 0));
      chatColorRgbMap.put(ChatColor.DARK_BLUE, new Color(0, 0, 170));
      chatColorRgbMap.put(ChatColor.DARK_GREEN, new Color(0, 170, 0));
      chatColorRgbMap.put(ChatColor.DARK_AQUA, new Color(0, 170, 170));
      chatColorRgbMap.put(ChatColor.DARK_RED, new Color(170, 0, 0));
      chatColorRgbMap.put(ChatColor.DARK_PURPLE, new Color(170, 0, 170));
      chatColorRgbMap.put(ChatColor.GOLD, new Color(255, 170, 0));
      chatColorRgbMap.put(ChatColor.GRAY, new Color(170, 170, 170));
      chatColorRgbMap.put(ChatColor.DARK_GRAY, new Color(85, 85, 85));
      chatColorRgbMap.put(ChatColor.BLUE, new Color(85, 85, 255));
      chatColorRgbMap.put(ChatColor.GREEN, new Color(85, 255, 85));
      chatColorRgbMap.put(ChatColor.AQUA, new Color(85, 255, 255));
      chatColorRgbMap.put(ChatColor.RED, new Color(255, 85, 85));
      chatColorRgbMap.put(ChatColor.LIGHT_PURPLE, new Color(255, 85, 255));
      chatColorRgbMap.put(ChatColor.YELLOW, new Color(255, 255, 85));
      chatColorRgbMap.put(ChatColor.WHITE, new Color(255, 255, 255));

      // The arrays are filled in the map's iteration order, which is also the tie-break order of
      // the nearest-color searches.
      int size = chatColorRgbMap.size();
      paletteChatColors = new ChatColor[size];
      paletteReds = new int[size];
      paletteGreens = new int[size];
      paletteBlues = new int[size];

      int index = 0;
      for (Map.Entry<ChatColor, Color> entry : chatColorRgbMap.entrySet()) {
         paletteChatColors[index] = entry.getKey();
         paletteReds[index] = entry.getValue().getRed();
         paletteGreens[index] = entry.getValue().getGreen();
         paletteBlues[index] = entry.getValue().getBlue();
         index++;
      }

      // Tag names used by replaceTagTokens for both opening and closing tags.
      legacyCodeMap.put("black", "§0");
      legacyCodeMap.put("dark_blue", "§1");
      legacyCodeMap.put("dark_green", "§2");
      legacyCodeMap.put("dark_aqua", "§3");
      legacyCodeMap.put("dark_red", "§4");
      legacyCodeMap.put("dark_purple", "§5");
      legacyCodeMap.put("gold", "§6");
      legacyCodeMap.put("gray", "§7");
      legacyCodeMap.put("dark_gray", "§8");
      legacyCodeMap.put("blue", "§9");
      legacyCodeMap.put("green", "§a");
      legacyCodeMap.put("aqua", "§b");
      legacyCodeMap.put("red", "§c");
      legacyCodeMap.put("light_purple", "§d");
      legacyCodeMap.put("yellow", "§e");
      legacyCodeMap.put("white", "§f");
      legacyCodeMap.put("obfuscated", "§k");
      legacyCodeMap.put("bold", "§l");
      legacyCodeMap.put("strikethrough", "§m");
      legacyCodeMap.put("underlined", "§n");
      legacyCodeMap.put("italic", "§o");
      legacyCodeMap.put("reset", "§r");
      // These one-letter aliases open formatting like their long names.
      legacyCodeMap.put("b", "§l");
      legacyCodeMap.put("i", "§o");
      legacyCodeMap.put("u", "§n");
      legacyCodeMap.put("s", "§m");
   }
}
