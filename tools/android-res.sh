#!/usr/bin/env bash
# Run by the build (generate-sources): puts the unpacked AARs' classes in target/aar-classes and
# links the app's resources with every AAR's res/ through Debian's aapt, making the R classes
# (target/generated-sources/r) and the resource apk that Robolectric loads (target/resources.apk).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-classes" "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-classes" "$T/aar-unpacked" "$T/generated-sources/r"
for a in "$T"/aar/*.aar; do
  unzip -qo "$a" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$T/aar-unpacked/$(basename "$a" .aar)" 2>/dev/null || true
done
res=(-S src/main/res)
pkgs=()
for d in "$T"/aar-unpacked/*/; do
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$T/aar-classes"
  # aapt 1 refuses <id name="…"/>, which lifecycle-runtime writes.
  if [ -d "$d/res" ]; then
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
  fi
  [ ! -f "$d/AndroidManifest.xml" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# The stand-in server's book-signing key (stubs/server signs its book archives with it) and the
# asset key store "jbook" that trusts its certificate, against which BookImporter checks a book.
j="$T/jbook"
if [ ! -f "$j/assets/jbook" ]; then
  rm -rf "$j" && mkdir -p "$j/assets"
  keytool -genkeypair -keystore "$j/signer.p12" -storetype pkcs12 -storepass stubserver -alias jbook \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=StubServer
  keytool -exportcert -keystore "$j/signer.p12" -storepass stubserver -alias jbook -file "$j/jbook.crt"
  keytool -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -J-Dkeystore.pkcs12.macAlgorithm=NONE -importcert \
    -noprompt -keystore "$j/assets/jbook" -storetype pkcs12 -storepass stubserver -alias stubserver -file "$j/jbook.crt"
fi
assets+=(-A "$j/assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
python3 tools/merge-manifests.py "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.apk"
