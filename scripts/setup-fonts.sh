#!/bin/bash
# Installs the fonts that the artifact PDF export loads and links them under
# <install folder>/resources/govern/fonts/ (install folder: $1, else $DKUINSTALLDIR, else the project root).
# The fonts come from Debian packages and are not committed. No TTF of Noto Serif JP is packaged, so IPAGothic
# (one weight only) stands at its name. A cell goes wholly in one font, its "• " bullets and line break markup
# included, so LXGW WenKai, Amiri and FreeSerif, which hold Latin, digits and • beside their script, stand at the
# Noto Sans SC, Noto Naskh Arabic and Noto Serif Hebrew names.
set -e
INSTALL_DIR="${1:-${DKUINSTALLDIR:-$(cd "$(dirname "$0")/.." && pwd)}}"
PACKAGES="fonts-noto-core fonts-nanum fonts-lxgw-wenkai fonts-ipafont-gothic fonts-hosny-amiri fonts-freefont-ttf"
if ! dpkg -s $PACKAGES >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q || true
    apt-get install -y -q $PACKAGES
fi
FONTS="$INSTALL_DIR/resources/govern/fonts"
T=/usr/share/fonts/truetype
link() {
    [ -f "$1" ] || { echo "Missing font file: $1" >&2; exit 1; }
    mkdir -p "$(dirname "$FONTS/$2")"
    ln -sfn "$1" "$FONTS/$2"
}
link $T/noto/NotoSans-Regular.ttf noto/Noto_Sans/NotoSans-Regular.ttf
link $T/noto/NotoSans-Bold.ttf noto/Noto_Sans/NotoSans-Bold.ttf
link $T/nanum/NanumGothic.ttf nanumgothic/NanumGothic-Regular.ttf
link $T/nanum/NanumGothicBold.ttf nanumgothic/NanumGothic-Bold.ttf
link $T/lxgw-wenkai/LXGWWenKai-Regular.ttf noto/Noto_Sans_SC/NotoSansSC-Regular.ttf
link $T/lxgw-wenkai/LXGWWenKai-Bold.ttf noto/Noto_Sans_SC/NotoSansSC-Bold.ttf
link /usr/share/fonts/opentype/ipafont-gothic/ipag.ttf noto/Noto_Serif_JP/NotoSerifJP-Regular.ttf
link /usr/share/fonts/opentype/ipafont-gothic/ipag.ttf noto/Noto_Serif_JP/NotoSerifJP-Bold.ttf
link /usr/share/fonts/opentype/fonts-hosny-amiri/Amiri-Regular.ttf noto/Noto_Naskh_Arabic/NotoNaskhArabic-Regular.ttf
link /usr/share/fonts/opentype/fonts-hosny-amiri/Amiri-Bold.ttf noto/Noto_Naskh_Arabic/NotoNaskhArabic-Bold.ttf
link $T/freefont/FreeSerif.ttf noto/Noto_Serif_Hebrew/NotoSerifHebrew-Regular.ttf
link $T/freefont/FreeSerifBold.ttf noto/Noto_Serif_Hebrew/NotoSerifHebrew-Bold.ttf
echo "PDF fonts linked under $FONTS"
