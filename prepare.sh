#!/usr/bin/env bash
# Does the steps of the build that Maven alone can't, into build/android (kept out of git):
#  - the androidx AARs' classes (Maven puts no AAR on a class path), merged with the plain jars into androidx.jar;
#  - the libraries' R classes and the resources apk, made by Debian's aapt;
#  - the font files that Fonts.kt names, as copies of the machine's DejaVu faces (assets/fonts);
#  - the native engine's stand-in (stubs/native) as libwriter_native.so;
#  - com/android/tools/test_config.properties, which points Robolectric at the manifest and the apk.
# Needs: mvn, a JDK, aapt, android-framework-res, fonts-dejavu-core/-extra, gcc, unzip.
set -euo pipefail
cd "$(dirname "$0")"
out=build/android
framework=/usr/share/android-framework-res/framework-res.apk
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}

mvn -q -B dependency:copy@androidx
rm -rf "$out/aar" "$out/classes" "$out/gen" "$out/assets" "$out/native" "$out/config"
mkdir -p "$out/aar" "$out/classes" "$out/gen" "$out/assets/fonts" "$out/native" "$out/config/com/android/tools"

# Classes of every jar and AAR, and each AAR's resources (with the two rewrites aapt 10 needs).
res_args=() packages=()
for lib in "$out"/libs/*; do
    name=$(basename "$lib")
    case "$lib" in
        *.jar) unzip -q -o "$lib" -d "$out/classes" ;;
        *.aar)
            dir="$out/aar/${name%.aar}"
            unzip -q -o "$lib" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
            if [ -d "$dir/res" ]; then
                find "$dir/res" -name '*.xml' -exec sed -i \
                    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
                    -e 's#android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"\s*/>##g' {} +
                res_args+=(-S "$dir/res")
            fi
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi ;;
    esac
done

# Fonts.kt's files: DejaVu faces under the given names, by group (mono, sans, else serif) and by style.
# They go into the resources apk's assets, where Robolectric reads them.
awk '/^        "(Serif|Slab serif|Sans-serif|Monospace)",/ { group = $1 }
     { s = $0; while (match(s, /"fonts\/[^"]+\.(ttf|otf)"/)) {
           print (group == "" ? "-" : group), substr(s, RSTART + 1, RLENGTH - 2); s = substr(s, RSTART + RLENGTH) } }' \
    src/main/java/com/obsafen/writer/nat/Fonts.kt | while read -r group path; do
    case "$group" in
        *Monospace*) base=DejaVuSansMono italic=Oblique ;;
        *Sans-serif*) base=DejaVuSans italic=Oblique ;;
        *) base=DejaVuSerif italic=Italic ;;
    esac
    case "$path" in
        *AmiriQuran*) face=DejaVuSans ;;
        *-bolditalic.*) face="$base-Bold$italic" ;;
        *-bold.*) face="$base-Bold" ;;
        *-italic.*) face="$base-$italic" ;;
        *) face="$base" ;;
    esac
    ln -sf "/usr/share/fonts/truetype/dejavu/$face.ttf" "$out/assets/$path"
done

# aapt 10 knows the API 29 framework only: it gets the manifest without the API 31 attribute.
sed 's#android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$out/AndroidManifest.xml" -S src/main/res "${res_args[@]}" -A "$out/assets" -0 ttf -0 otf -I "$framework" \
    -F "$out/resources.apk" -J "$out/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app compiles its own checked-in R.java, whose ids public.xml pins.
rm -f "$out/gen/com/obsafen/writer/nat/R.java"
javac -nowarn -d "$out/classes" $(find "$out/gen" -name '*.java')
rm -f "$out/classes/META-INF/MANIFEST.MF"
(cd "$out/classes" && jar cf ../androidx.jar .)

gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/native/libwriter_native.so" stubs/native/writer_native.c

cat > "$out/config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.obsafen.writer.nat
EOF
