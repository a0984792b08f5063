#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after maven-dependency-plugin has copied the AARs
# to target/aar/main and target/aar/test:
#  - explodes each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
#    target/test-classes), since Maven puts no AAR on a class path;
#  - links the app's resources with the libraries' into target/resources.ap_ with Debian's aapt;
#  - writes the libraries' R classes under target/generated-sources/aapt. The app's own R.java
#    stays hand-written; res/values/public.xml pins its ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/aar-res"

res_dirs=()
packages=()
for aar in "$T"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    main=false
    [ -e "$T/aar/main/$name.aar" ] && main=true
    x="$T/aar-x/$name"
    mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    if $main; then classes="$T/classes"; else classes="$T/test-classes"; fi
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    # Only the app's libraries take part in its resource table.
    $main || continue
    if [ -d "$x/res" ]; then
        # The API-29 framework that aapt links against has no lStar, and aapt wants ids as items.
        cp -r "$x/res" "$T/aar-res/$name"
        find "$T/aar-res/$name" -name '*.xml' -exec sed -i \
            -e 's#<attr name="android:lStar"\s*/>##g' \
            -e 's# android:lStar="[^"]*"##g' \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$T/aar-res/$name")
    fi
    if [ -s "$x/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$FRAMEWORK" -F "$T/resources.ap_" -m -J "$T/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The app's R.java is kept in src/main/java.
rm -f "$T/generated-sources/aapt/jp/solvitix/bousainavi/R.java"
# core's code reads the framework-prefixed name that the dropped android:lStar would have given.
sed -i 's#^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([^;]*\);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' \
    "$T/generated-sources/aapt/androidx/core/R.java"
