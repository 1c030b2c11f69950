#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml): Maven puts no AAR on a class path,
# so this unpacks each AAR that copy-dependencies left in target/aars, puts its classes into
# target/classes, links all resources with aapt into target/resources.ap_ and compiles R.
set -euo pipefail
out=target
aars=$out/aars
rm -rf "$out/aar-unpacked" "$out/r"
mkdir -p "$out/aar-unpacked" "$out/r" "$out/classes"
res=()
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out/classes"
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        # androidx 1.0.0 (from play-services) repeats the support 28 resources: keep only its package
        case "$name" in androidx.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$out/r" -F "$out/resources.ap_"
javac --release 17 -nowarn -d "$out/classes" $(find "$out/r" -name R.java)
