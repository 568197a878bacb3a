#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, and
# compiles the app's resources together with theirs using Debian's aapt, writing the R sources and
# the resource apk that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
gen=$2
work=$target/aar-unpacked
rm -rf "$work" "$gen"
mkdir -p "$work/ids/values" "$gen" "$target/classes"
res=()
packages=()
ids=""
for aar in "$target"/aars/*.aar; do
    d=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name=...> nor a format on a declare-styleable's android: attr.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        # Some AARs use ids before any of their files defines them: declare them all once.
        ids+=$(awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$d/R.txt")$'\n'
    fi
done
# The test libraries' AARs (Robolectric's androidx.test) hold only classes.
for aar in "$target"/test-aars/*.aar; do
    unzip -qo "$aar" classes.jar -d "$work/test"
    unzip -qo "$work/test/classes.jar" -d "$target/test-classes"
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
{ echo '<resources>'; sort -u <<< "$ids"; echo '</resources>'; } > "$work/ids/values/ids.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -S "$work/ids" -A src/main/assets \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
