# Explodes the copied AARs and runs Debian's aapt: R.java for the app and every library package
# with resources, and the resource APK that Robolectric reads. Called by the pom.
set -eu
T="$1"; FW="$2"; JAR="$3"
for kind in main test; do
  out="$T/aars/$kind"; rm -rf "$out"; mkdir -p "$out"
  for f in "$T"/aar-files/$kind/*.aar; do
    [ -e "$f" ] || continue
    d="$out/$(basename "$f" .aar)"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$f")
  done
done
# aapt 10 does not know aapt2's <id name="x"/> in values/
find "$T/aars" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
RES=""; PKGS=""
for d in "$T"/aars/main/*/; do
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  if [ -s "$d/R.txt" ] || [ ! -e "$d/R.txt" ]; then
    p=$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    if [ -n "$p" ]; then PKGS="$PKGS $p"; fi
  fi
done
PKGS=$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)
GEN="$T/generated-sources/r"; rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$FW" -J "$GEN" --extra-packages "$PKGS" \
  -F "$T/resources.ap_"
