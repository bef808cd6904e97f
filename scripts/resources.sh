# Run by exec-maven-plugin in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# (target/aars, target/aars-test) onto the class paths, then runs aapt over the app's and the AARs' resources:
# R for the app and every library package -> target/generated-sources/aapt, resources -> target/app.ap_
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then   # Debian packages; root on CI and dev machines
    echo "installing Debian packages aapt android-framework-res" >&2
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
  fi
  command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
fi

unpack() { # $1 = dir with *.aar, $2 = unpack root, $3 = class output dir
  mkdir -p "$2" "$3"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="$2/$(basename "$a" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3"; fi
    done
  done
}
unpack $T/aars $T/aar $T/classes
unpack $T/aars-test $T/aar-test $T/test-classes

# aapt1 does not know some aapt2-era idioms that AAR values files use: rewrite them
#   <id name="x"/>                     -> <item type="id" name="x"/>
#   <attr format="f" name="android:x"/> -> <attr name="android:x"/> (aapt1: "already been defined")
{ grep -lrE '<id |<attr [^>]*name="android:[^"]*" format=|<attr format="[^"]*" name="android:' $T/aar/*/res/values* 2>/dev/null || true; } |
  xargs -r sed -i -E -e 's#<id ([^>]*)/>#<item type="id" \1/>#g' -e 's#<id ([^>]*)>([^<]*)</id>#<item type="id" \1>\2</item>#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' -e 's#<attr (name="android:[^"]*") format="[^"]*"#<attr \1#g'

res=(-S src/main/res) pkgs=()
for d in $T/aar/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  # an R class is needed for every library that had one (non-empty R.txt)
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkgs+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")")
  fi
done
pkgs+=(com.androidadvance.topsnackbar)  # TopSnackbar stand-in (stubs/): callers read its R.id.snackbar_text
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf $T/generated-sources/aapt; mkdir -p $T/generated-sources/aapt
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" \
  "${res[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/app.ap_
