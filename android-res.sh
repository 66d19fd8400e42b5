#!/usr/bin/env bash
# Does the Android steps Maven has no plugin for. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR dependency to target/aar/*.aar.
#  1. unpacks each AAR; all classes.jar (+ libs/*.jar) go into one folder, target/aar-classes,
#     that the Kotlin compiler and Surefire put on their class paths;
#  2. writes public.xml from the hand-written R.java, so aapt gives every resource there its id;
#  3. compiles app + library resources with Debian's aapt into target/app.ap_ (the resource apk
#     Robolectric reads), and writes R.java for every library package into
#     target/generated-sources/aapt (javac compiles them; AndroidX code reads them at run time).
# Needs: bash, unzip, aapt, android-framework-res (apt-get install aapt android-framework-res unzip).
set -euo pipefail
cd "$(dirname "$0")"
T=target
R_JAVA=src/main/java/fenverex/com/R.java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar-x" "$T/aar-classes" "$T/public-res" "$T/generated-sources/aapt"
mkdir -p "$T/aar-classes" "$T/public-res/values" "$T/generated-sources/aapt" "$T/classes"

# 1. AARs
lib_res=() lib_pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)" && mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$T/aar-classes"; fi
  done
  if [ -d "$d/res" ]; then
    lib_res+=(-S "$d/res")
    # aapt 1 predates the <id name=".."/> tag of aapt2-era AARs, and its framework-res (API 29)
    # has no android:lStar (API 31), which androidx.core declares in a styleable
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -e 's|<id name=|<item type="id" name=|' -e '/<attr name="android:lStar"/d' {} +
  fi
  if [ -s "$d/R.txt" ]; then # the library's code reads <its package>.R at run time
    lib_pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done

# 2. public.xml: one <public> per "public static [final] int NAME = ID;" in R.java (style names: _ -> .)
awk '
  /static final class [A-Za-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
  /public static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+);/ {
    line = $0; sub(/.* int /, "", line); sub(/;.*/, "", line)
    split(line, kv, / *= */); name = kv[1]
    if (type == "style") gsub(/_/, ".", name)
    id = kv[2] ~ /^0x/ ? kv[2] : sprintf("0x%08x", kv[2])
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\" />\n", type, name, id
  }
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  END { print "</resources>" }
' "$R_JAVA" > "$T/public-res/values/public.xml"

# 3. aapt: for -S the first directory wins; library res come in as overlays. aapt (API 29) knows
#    no android:dataExtractionRules (API 31) or android:localeConfig (API 33): it gets a copy without them
sed -E 's/ android:(dataExtractionRules|localeConfig)="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" -A src/main/assets \
  -S src/main/res -S "$T/public-res" "${lib_res[@]}" \
  --extra-packages "$(IFS=:; echo "${lib_pkgs[*]}")" \
  -J "$T/generated-sources/aapt" -F "$T/app.ap_"
rm "$T/generated-sources/aapt/fenverex/com/R.java" # the hand-written R.java is the app's R
# library R classes are library classes: compile them into the AAR classes folder
find "$T/generated-sources/aapt" -name R.java -print0 | xargs -0 javac -nowarn --release 8 -d "$T/aar-classes"
